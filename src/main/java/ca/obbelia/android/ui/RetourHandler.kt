/*
 * Zero-argument back callback that binds the volets flag and the screen-stack and opened-id states
 * for retour.
 */
package ca.obbelia.android.ui

import androidx.compose.runtime.MutableState

internal class RetourHandler(
    private val volets: Boolean,
    private val pileState: MutableState<List<Ecran>>,
    private val ouverteState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = retour(volets, pileState, ouverteState)
}
