/*
 * Renders one conversation row through RangeeSnap with computed active and pinned flags.
 */
package ca.obbelia.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ca.obbelia.android.Conv

internal class RangeeContent(private val conv: Conv, private val choisie: String?, private val i: Int, private val nbTete: Int, private val reorg: Boolean, private val retiree: (String) -> Unit, private val ouvrir: (String) -> Unit) {
    @Composable
    operator fun invoke() {
        val active = conv.id == choisie
        // With nbTete = 3, indices 0 to 2 count as pinned.
        val pinned = i < nbTete    // within the head section
        // Keeps one click lambda until ouvrir or conv changes.
        val onClick = remember(ouvrir, conv) { { ouvrir(conv.id) } }
        RangeeSnap(conv, active, pinned, reorg, retiree, onClick)
    }
}
