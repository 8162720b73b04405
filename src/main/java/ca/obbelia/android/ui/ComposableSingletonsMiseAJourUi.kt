/*
 * Shared RowScope composable lambdas that fill button content slots with three fixed labels, each
 * passed through t before display.
 */
package ca.obbelia.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ca.obbelia.android.t

// Lambdas composables sans capture : une seule instance, partagée par tous les
// appels.
object ComposableSingletonsMiseAJourUi {

  internal val texteAnnuler: @Composable RowScope.() -> Unit = {
    Text(
      t("Annuler"),
      color = P.texte,
    )
  }

  internal val textePlusTard: @Composable RowScope.() -> Unit = {
    Text(
      t("Plus tard"),
      color = P.texte,
    )
  }

  /**
   * Unlike the two labels above, this one is colored with P.texteFort instead of P.texte.
   */
  internal val texteChercherMiseAJour: @Composable RowScope.() -> Unit = {
    Text(
      t("Chercher une mise à jour"),
      color = P.texteFort,
    )
  }
}
