/*
 * Binds the settings-section and screen-stack states so that ouvrirReglages can be called with
 * just a section, which may be null.
 */
package ca.obbelia.android.ui

import androidx.compose.runtime.MutableState

internal class OuvrirReglagesHandler(
    private val sectionReglagesState: MutableState<SectionReglages>,
    private val pileState: MutableState<List<Ecran>>,
) : (SectionReglages?) -> Unit {
    override fun invoke(s: SectionReglages?) = ouvrirReglages(sectionReglagesState, pileState, s)
}
