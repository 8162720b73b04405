/*
 * Ends the new-message flow through nouveauMessageFinir, then opens conversation c by passing its
 * id to ouvrir, so the conversation opens only after the flow is finished.
 */
package ca.obbelia.android.ui

import ca.obbelia.android.Conv

internal class NouveauMessageOuvrir(
    internal val ouvrir: (String) -> Unit,
    internal val c: Conv,
    internal val fermer: () -> Unit
) : Function0<Unit> {
  override fun invoke() {
    nouveauMessageFinir(fermer)
    ouvrir(c.id)
  }
}
