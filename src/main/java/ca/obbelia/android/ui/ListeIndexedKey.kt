/*
 * Turns a key function of index and row into a key lookup by index alone, reading the row from
 * items at that index.
 */
package ca.obbelia.android.ui

import ca.obbelia.android.LigneBoite

class ListeIndexedKey(
    internal val key: (Int, LigneBoite) -> Any,
    internal val items: List<LigneBoite>
) : Function1<Int, Any> {
  override fun invoke(index: Int): Any = key(index, items[index])
}
