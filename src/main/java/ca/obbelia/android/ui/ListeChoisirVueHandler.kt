package ca.obbelia.android.ui

import androidx.compose.runtime.MutableState

/**
 * Binds the view, stack and open-item state so callers pass only a Vue.
 */
internal class ListeChoisirVueHandler(
    private val volets: Boolean,
    private val vueState: MutableState<Vue>,
    private val pileState: MutableState<List<Ecran>>,
    private val ouverteState: MutableState<String?>,
) : (Vue) -> Unit {
    override fun invoke(v: Vue) = choisirVue(volets, vueState, pileState, ouverteState, v)
}
