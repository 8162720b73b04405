package ca.obbelia.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import ca.obbelia.android.Conv

/**
 * Item content for a lazy list of Conv. Each index draws one RangeeDemande, and a click on it
 * opens that conversation's id.
 */
class ListeItemContent4(
    internal val items: List<Conv>,
    internal val ouvrir: (String) -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int
  ) {
    var dirty = changed
    sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
    // The caller leaves these bits zero when it has no stability info for scope, so the comparison
    // is done here. 0b0100 marks scope as changed and 0b0010 marks it as the same. Bits 4-5 work
    // the same way for index.
    if (changed and 0b0110 == 0) dirty =
        dirty or (if (composer.changed(scope)) 0b0100 else 0b0010)
    if (changed and 0b00110000 == 0) dirty =
        dirty or (if (composer.changed(index)) 0b0010_0000 else 0b0001_0000)
    // The body is skipped only when the tested bits match the exact all-unchanged pattern. Any
    // comparison that found a change runs the body.
    if (composer.shouldExecute(dirty and 0b1001_0011 != 0b1001_0010, dirty and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(
            802480018, dirty, -1,
            "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
        )
      }
      // index must lie within items; an out-of-range index throws here.
      val c = items[index]
      composer.startReplaceGroup(-1626812976)
      sourceInformation(composer,
          "CN(c)*623@31369L16,623@31352L33:App.kt#blq5rd")
      sourceInformationMarkerStart(composer, 1055901346, "CC(remember):App.kt#9igjgp")
      // The click lambda is rebuilt only when ouvrir or the Conv instance changes, so
      // RangeeDemande receives the same lambda otherwise.
      val invalid = composer.changed(ouvrir) or composer.changedInstance(c)
      var remembered: Any? = composer.rememberedValue()
      if (invalid || remembered === Composer.Empty) {
        remembered = { ouvrir(c.id) }
        composer.updateRememberedValue(remembered)
      }
      val onClick = remembered as () -> Unit
      sourceInformationMarkerEnd(composer)
      RangeeDemande(c, onClick, composer, Conv.`$stable`)
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
