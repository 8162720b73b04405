// Stand-in for Android Auto's androidx.car.app.model templates (Template, ItemList, Row, ListTemplate; the Car App Library is a host program, not served here).
package androidx.car.app.model

/** What a screen hands to the host. */
interface Template

/** One entry of an item list. */
interface Item

/** A list of items, with the text shown when it is empty. */
class ItemList private constructor(val items: List<Item>, val noItemsMessage: CharSequence?) {
    class Builder {
        private val items = ArrayList<Item>()
        private var vide: CharSequence? = null
        fun addItem(item: Item) = apply { items.add(item) }
        fun setNoItemsMessage(message: CharSequence) = apply { vide = message }
        fun build() = ItemList(items.toList(), vide)
    }
}

/** A row: a title and lines of text. */
class Row private constructor(val title: CharSequence?, val texts: List<CharSequence>) : Item {
    class Builder {
        private var titre: CharSequence? = null
        private val textes = ArrayList<CharSequence>()
        fun setTitle(title: CharSequence) = apply { titre = title }
        fun addText(text: CharSequence) = apply { textes.add(text) }
        fun build() = Row(titre, textes.toList())
    }
}

/** A titled list, or a loading indicator. */
class ListTemplate private constructor(val title: CharSequence?, val isLoading: Boolean, val singleList: ItemList?) : Template {
    class Builder {
        private var titre: CharSequence? = null
        private var charge = false
        private var liste: ItemList? = null
        fun setTitle(title: CharSequence) = apply { titre = title }
        fun setLoading(isLoading: Boolean) = apply { charge = isLoading }
        fun setSingleList(list: ItemList) = apply { liste = list }
        fun build() = ListTemplate(titre, charge, liste)
    }
}
