/*
 * Maps a list index to the key function's result for the item at that index.
 */
package ca.obbelia.android.ui

class ItemKeyAt(private val key: (Item) -> Any, private val items: List<Item>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
