package ca.obbelia.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ca.obbelia.android.Conv

/**
 * Item content for a lazy list of Conv. Each index draws one RangeeDemande, and a click on it
 * opens that conversation's id.
 */
class ListeDemandeContent(
    internal val items: List<Conv>,
    internal val ouvrir: (String) -> Unit
) {
  // A class cannot have a composable function type as its supertype; the list calls this.
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // index must lie within items; an out-of-range index throws here.
    val c = items[index]
    // The click lambda is rebuilt only when ouvrir or the Conv instance changes, so
    // RangeeDemande receives the same lambda otherwise.
    val onClick = remember(ouvrir, c) { OuvrirConvAction(ouvrir, c) }
    RangeeDemande(c, onClick)
  }
}
