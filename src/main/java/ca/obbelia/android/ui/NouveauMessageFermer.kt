/*
 * Ends the new-message flow by handing fermer to nouveauMessageFinir, doing nothing else.
 */
package ca.obbelia.android.ui

internal class NouveauMessageFermer(
    internal val fermer: () -> Unit
) : Function0<Unit> {
  override fun invoke() {
    nouveauMessageFinir(fermer)
  }
}
