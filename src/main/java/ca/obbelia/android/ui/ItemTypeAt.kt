/*
 * Maps a list index to the content type of the item at that index, which may be null.
 */
package ca.obbelia.android.ui

class ItemTypeAt(private val contentType: (Item) -> Any?, private val items: List<Item>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
