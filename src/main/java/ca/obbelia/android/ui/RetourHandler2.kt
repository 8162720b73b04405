package ca.obbelia.android.ui

import androidx.compose.runtime.MutableState

/**
 * Holds the stack and open-item state, leaving a no-argument retour call.
 */
internal class RetourHandler2(
    private val volets: Boolean,
    private val pileState: MutableState<List<Ecran>>,
    private val ouverteState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = retour(volets, pileState, ouverteState)
}
