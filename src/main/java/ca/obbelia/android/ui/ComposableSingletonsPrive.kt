/*
 * Holds RowScope text lambdas, built once and shared, to fill Row-based content slots such as
 * button bodies.
 */
package ca.obbelia.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ca.obbelia.android.t

object ComposableSingletonsPrive {
    val cancelText: @Composable RowScope.() -> Unit = { Text(t("Annuler"), color = P.texte) }

    val closeText: @Composable RowScope.() -> Unit = { Text(t("Fermer"), color = P.accent) }

    /**
     * Drawn in P.danger, while cancel and close use other colors.
     */
    val keepHiddenText: @Composable RowScope.() -> Unit = { Text(t("Les garder cachées"), color = P.danger) }
}
