package ca.obbelia.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import ca.obbelia.android.Service

/**
 * One Suggestion per (key, name) pair. Clicking it writes the pair's key into filtre.
 */
class ListeFiltreItem(
    internal val items: List<Pair<String, String>>,
    internal val filtre: MutableState<String>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int
  ) {
    var dirty = changed
    sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
    if (changed and 0b0110 == 0) dirty =
        dirty or (if (composer.changed(scope)) 0b0100 else 0b0010)
    if (changed and 0b00110000 == 0) dirty =
        dirty or (if (composer.changed(index)) 0b0010_0000 else 0b0001_0000)
    if (composer.shouldExecute(dirty and 0b1001_0011 != 0b1001_0010, dirty and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(
            802480018, dirty, -1,
            "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
        )
      }
      val pair = items[index]
      composer.startReplaceGroup(-1727175662)
      sourceInformation(composer, "C*640@32396L129,640@32352L173:App.kt#blq5rd")
      val clé = pair.first
      val nom = pair.second
      // service and detail are both derived from clé on every pass.
      val service = Service.de(clé)
      val detail = detailPersonne(service)
      sourceInformationMarkerStart(composer, 1052666134, "CC(remember):App.kt#9igjgp")
      // The lambda is keyed on clé and its service; filtre is not compared.
      val invalid = composer.changed(service.ordinal) or composer.changed(clé)
      var remembered: Any? = composer.rememberedValue()
      if (invalid || remembered === Composer.Empty) {
        remembered = {
          filtre.value = clé
        }
        composer.updateRememberedValue(remembered)
      }
      val onClick = remembered as () -> Unit
      sourceInformationMarkerEnd(composer)
      Suggestion(nom, detail, service, null, null, null, onClick, composer, 3072, 48)
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
