/*
 * Gives every row a null content type; reading items[index] first still throws for an index
 * outside the list.
 */
package ca.obbelia.android.ui

import ca.obbelia.android.LigneBoite

class ListeIndexedNoContentType(
    internal val items: List<LigneBoite>
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? {
    items[index]
    return null
  }
}
