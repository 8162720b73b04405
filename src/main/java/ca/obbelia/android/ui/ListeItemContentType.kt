/*
 * Looks up the item at an index and returns the content type that contentType computes for it.
 */
package ca.obbelia.android.ui

class ListeItemContentType<T>(
    internal val contentType: (T) -> Any?,
    internal val items: List<T>
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
