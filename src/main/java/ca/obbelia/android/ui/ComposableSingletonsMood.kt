/*
 * Two shared option labels, Aucun and Autre…, drawn with the same padding, P.texteFort color and
 * 14.sp size, so the two look alike.
 */
package ca.obbelia.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.obbelia.android.t

object ComposableSingletonsMood {

  internal val texteAucun: @Composable () -> Unit = {
    Text(
      t("Aucun"),
      modifier = Modifier.padding(horizontal = 8.dp),
      color = P.texteFort,
      fontSize = 14.sp,
    )
  }

  /**
   * This lambda differs from texteAucun only in the string given to t, so a styling change made to
   * one should be made to the other.
   */
  internal val texteAutre: @Composable () -> Unit = {
    Text(
      t("Autre…"),
      modifier = Modifier.padding(horizontal = 8.dp),
      color = P.texteFort,
      fontSize = 14.sp,
    )
  }
}
