/*
 * Handles a pick in the new-message flow. A group entry updates the choix and texte state through
 * nouveauMessageBasculer and keeps the flow open. Any other entry has Depot create a conversation
 * for service s and id, then ends the flow with fermer.
 */
package ca.obbelia.android.ui

import androidx.compose.runtime.MutableState
import ca.obbelia.android.Depot
import ca.obbelia.android.Service

internal class NouveauMessageChoix(
    internal val groupe: Boolean,
    internal val id: String,
    internal val nom: String,
    internal val s: Service,
    internal val choix: MutableState<Choix>,
    internal val texte: MutableState<String>,
    internal val fermer: () -> Unit
) : Function0<Unit> {
  override fun invoke() {
    if (groupe) {
      nouveauMessageBasculer(choix, texte, id, nom)
    } else {
      Depot.nouvelleConversation(s, id)
      nouveauMessageFinir(fermer)
    }
  }
}
