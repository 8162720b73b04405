/*
 * Zero-argument callback that binds the focus manager and the search-open, focus-request and
 * filter states, then delegates to listeFermerRecherche on each call.
 */
package ca.obbelia.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

internal class FermerRechercheAction(
    private val focus: FocusManager,
    private val rechercheOuverteState: MutableState<Boolean>,
    private val focaliserState: MutableState<Boolean>,
    private val filtreState: MutableState<String>,
) : () -> Unit {
    override fun invoke() = listeFermerRecherche(focus, rechercheOuverteState, focaliserState, filtreState)
}
