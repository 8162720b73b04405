package ca.obbelia.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp
import ca.obbelia.android.Conv
import ca.obbelia.android.Depot
import ca.obbelia.android.LigneBoite
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One list row: an optional divider, then either a group row or a swipeable conversation row, all
 * inside a single Column node.
 */
class ListeIndexedContent(
    internal val items: List<LigneBoite>,
    internal val nbTete: Int,
    internal val reorg: Boolean,
    internal val ouvrir: (String) -> Unit,
    internal val retiree: (Conv) -> Unit,
    internal val portee: CoroutineScope,
    internal val vue: Vue,
    internal val groupeOuvert: MutableState<Boolean>,
    internal val barreMessages: SnackbarHostState,
    internal val choisie: String?
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int
  ) {
    var dirty = changed
    sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
    if (changed and 0b0110 == 0) dirty =
        dirty or (if (composer.changed(scope)) 0b0100 else 0b0010)
    if (changed and 0b00110000 == 0) dirty =
        dirty or (if (composer.changed(index)) 0b0010_0000 else 0b0001_0000)
    if (composer.shouldExecute(dirty and 0b1001_0011 != 0b1001_0010, dirty and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(
            2039820996, dirty, -1,
            "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)"
        )
      }
      val item2 = items[index]
      composer.startReplaceGroup(1713078586)
      sourceInformation(composer, "CN(i,l)*589@29534L1501:App.kt#blq5rd")
      // Column déroulée : mesure, nœud d'interface et contenu
      sourceInformationMarkerStart(composer, 1341605231,
          "CC(Column)N(modifier,verticalArrangement,horizontalAlignment,content)87@4443L61,88@4509L134:Column.kt#2w3rfo")
      val modifier: Modifier = Modifier
      val policy = columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
      sourceInformationMarkerStart(composer, -1159599143,
          "CC(Layout)N(content,modifier,measurePolicy)81@3355L27,84@3521L415:Layout.kt#80mrfh")
      // The key hash, locals and modifier are gathered before the node is emitted, because the
      // updater writes them onto that node.
      val hashCode = composer.compositeKeyHashCode.hashCode()
      val localMap = composer.currentCompositionLocalMap
      val materialized = composer.materializeModifier(modifier)
      val constructor = ComposeUiNode.Constructor
      sourceInformationMarkerStart(composer, -553112988,
          "CC(ReusableComposeNode)N(factory,update,content)410@16216L9:Composables.kt#9igjgp")
      // A UI node can only be emitted into an Applier; otherwise composition stops with an error.
      if (composer.applier !is Applier<*>) {
        invalidApplier()
      }
      composer.startReusableNode()
      // When inserting, a new node is built. Otherwise the node already in this slot is reused,
      // and the updater writes only the values that differ.
      if (composer.inserting) {
        composer.createNode(constructor)
      } else {
        composer.useNode()
      }
      val updater = Updater<ComposeUiNode>(composer)
      updater.set(policy, ComposeUiNode.SetMeasurePolicy)
      updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
      updater.set(hashCode, ComposeUiNode.SetCompositeKeyHash)
      updater.reconcile(ComposeUiNode.ApplyOnDeactivatedNodeAssertion)
      updater.set(materialized, ComposeUiNode.SetModifier)
      sourceInformationMarkerStart(composer, 2093002350, "C89@4557L9:Column.kt#2w3rfo")
      composer.startReplaceGroup(512289417)
      sourceInformation(composer,
          "C605@30492L16,607@30588L10,609@30682L335,601@30266L751:App.kt#blq5rd")
      // frontière entre les nbTete premières boîtes et les autres
      if (nbTete > 0 && index == nbTete) {
        // Example: nbTete = 3 puts the divider above index 3, the first row after the three
        // leading ones. nbTete = 0 never draws it.
        composer.startReplaceGroup(512281108)
        sourceInformation(composer, "592@29674L92")
        HorizontalDivider(
            Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            0.dp,
            P.traitFin,
            composer, 6, 2
        )
        composer.endReplaceGroup()
      } else {
        // The empty group keeps both branches the same shape, so the slot layout stays aligned
        // when the divider appears or disappears.
        composer.startReplaceGroup(512415648)
        composer.endReplaceGroup()
      }
      if (item2 is LigneBoite.Rangee) {
        composer.startReplaceGroup(512558093)
        sourceInformation(composer, "596@29987L27,596@29953L61")
        val groupe = item2.groupe
        val membres = item2.membres
        sourceInformationMarkerStart(composer, 1124914589, "CC(remember):App.kt#9igjgp")
        val invalid = composer.changedInstance(item2)
        var remembered: Any? = composer.rememberedValue()
        if (invalid || remembered === Composer.Empty) {
          // Toggles groupeOuvert. The lambda is rebuilt only when the item2 instance changes.
          remembered = { groupeOuvert.value = !groupeOuvert.value }
          composer.updateRememberedValue(remembered)
        }
        val onClick = remembered as () -> Unit
        sourceInformationMarkerEnd(composer)
        RangeeGroupe(groupe, membres, onClick, composer, 0)
        composer.endReplaceGroup()
        // This branch closes its own group and also the one opened at 268. The conversation branch
        // closes the group from 268 at 344 instead.
        composer.endReplaceGroup()
      } else {
        composer.startReplaceGroup(512699360)
        composer.endReplaceGroup()
        // Any row that isn't a Rangee must be a Conversation. Another LigneBoite subtype would
        // throw ClassCastException here.
        val c = (item2 as LigneBoite.Conversation).conv
        // A row counts as pinned only outside reorganize mode, and only while Depot still returns
        // a conv for its id.
        val épinglée = !reorg && Depot.conv(c.id) != null
        sourceInformationMarkerStart(composer, 1124930738, "CC(remember):App.kt#9igjgp")
        val invalid = composer.changed(ouvrir) or composer.changedInstance(c)
        var remembered: Any? = composer.rememberedValue()
        if (invalid || remembered === Composer.Empty) {
          remembered = { ouvrir(c.id) }
          composer.updateRememberedValue(remembered)
        }
        val onClick = remembered as () -> Unit
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerStart(composer, 1124933804, "CC(remember):App.kt#9igjgp")
        // The announce function is rebuilt only when the portee instance changes.
        val invalidAnnonce = composer.changedInstance(portee)
        var rememberedAnnonce: Any? = composer.rememberedValue()
        if (invalidAnnonce || rememberedAnnonce === Composer.Empty) {
          // showSnackbar suspends until the snackbar is dismissed, so each message runs in its own
          // coroutine in portee.
          rememberedAnnonce = fun(message: String, action: String?) {
            portee.launch { barreMessages.showSnackbar(message, action) }
          }
          composer.updateRememberedValue(rememberedAnnonce)
        }
        val annoncer = rememberedAnnonce as (String, String?) -> Unit
        sourceInformationMarkerEnd(composer)
        RangeeGlissable(
            c,
            épinglée,
            onClick,
            retiree,
            annoncer,
            vue == Vue.Archives,
            rememberComposableLambda(
                1655970183, true,
                ListeConvContenu(c, choisie, index, nbTete, reorg, retiree, ouvrir),
                composer, 54
            ),
            composer,
            Conv.`$stable` or 0x180000,
            0
        )
        composer.endReplaceGroup()
      }
      // These calls close the markers in reverse order of opening: Column content, then the node,
      // then ReusableComposeNode, Layout and Column. The final endReplaceGroup closes the group
      // from 237.
      sourceInformationMarkerEnd(composer)
      composer.endNode()
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerEnd(composer)
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // The row keeps its previous output unchanged.
      composer.skipToGroupEnd()
    }
  }
}
