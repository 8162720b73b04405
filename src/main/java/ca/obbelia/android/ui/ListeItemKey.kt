/*
 * Maps a list index to the key computed from the item at that index.
 */
package ca.obbelia.android.ui

class ListeItemKey<T>(
    internal val key: (T) -> Any,
    internal val items: List<T>
) : Function1<Int, Any> {
  override fun invoke(index: Int): Any = key(items[index])
}
