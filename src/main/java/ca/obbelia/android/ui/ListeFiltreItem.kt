package ca.obbelia.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ca.obbelia.android.Service

/**
 * One Suggestion per (key, name) pair. Clicking it writes the pair's key into filtre.
 */
class ListeFiltreItem(
    internal val items: List<Pair<String, String>>,
    internal val filtre: MutableState<String>
) {
  // A class cannot have a composable function type as its supertype; the list calls this.
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val pair = items[index]
    val clé = pair.first
    val nom = pair.second
    // service and detail are both derived from clé on every pass.
    val service = Service.de(clé)
    val detail = detailPersonne(service)
    // The lambda is keyed on clé and its service; filtre is not compared.
    val onClick = remember(service, clé) { { filtre.value = clé } }
    Suggestion(nom, detail, service, null, onClic = onClick)
  }
}
