/*
 * Keeps composable icon lambdas as object fields, built once so all callers share the same
 * instance.
 */
package ca.obbelia.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import ca.obbelia.android.t

object ComposableSingletonsPartage {
    /**
     * The icon's content description is the result of passing the label through t.
     */
    val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, t("Fermer"), tint = P.icone)
    }

    val retryIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Refresh, t("Réessayer"), tint = P.accent)
    }
}
