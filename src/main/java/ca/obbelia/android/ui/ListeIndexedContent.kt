package ca.obbelia.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ca.obbelia.android.Depot
import ca.obbelia.android.GroupeAuto
import ca.obbelia.android.LigneBoite
import kotlinx.coroutines.CoroutineScope

/**
 * One list row: an optional divider, then either a group row or a swipeable conversation row, all
 * inside a single Column.
 */
class ListeIndexedContent(
    internal val items: List<LigneBoite>,
    internal val nbTete: Int,
    internal val reorg: Boolean,
    internal val ouvrir: (String) -> Unit,
    internal val retiree: (String) -> Unit,
    internal val portee: CoroutineScope,
    internal val vue: Vue,
    internal val groupeOuvert: MutableState<GroupeAuto?>,
    internal val barreMessages: SnackbarHostState,
    internal val choisie: String?
) {
  // A class cannot have a composable function type as its supertype; the list calls this.
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val ligne = items[index]
    Column {
      // frontière entre les nbTete premières boîtes et les autres
      if (nbTete > 0 && index == nbTete) {
        // Example: nbTete = 3 puts the divider above index 3, the first row after the three
        // leading ones. nbTete = 0 never draws it.
        HorizontalDivider(Modifier.padding(horizontal = 16.dp, vertical = 6.dp), color = P.traitFin)
      }
      if (ligne is LigneBoite.Rangee) {
        // Opens this row's group. The lambda is rebuilt only when the ligne instance changes.
        val onClick = remember(ligne) { GroupeOuvrirAction(ligne, groupeOuvert) }
        RangeeGroupe(ligne.groupe, ligne.membres, onClick)
      } else {
        // Any row that isn't a Rangee must be a Conversation. Another LigneBoite subtype would
        // throw ClassCastException here.
        val c = (ligne as LigneBoite.Conversation).conv
        // A row can be swiped only outside reorganize mode, and only while Depot still returns
        // a conv for its id.
        val épinglée = !reorg && Depot.conv(c.id) != null
        val onClick = remember(ouvrir, c) { OuvrirConvAction(ouvrir, c) }
        // The announce function is rebuilt only when the portee instance changes.
        val annoncer = remember(portee) { AnnoncerHandler(portee, barreMessages) }
        RangeeGlissable(
            c,
            épinglée,
            onClick,
            retiree,
            annoncer,
            vue == Vue.Archives,
            ListeConvContenu(c, choisie, index, nbTete, reorg, retiree, ouvrir),
        )
      }
    }
  }
}
