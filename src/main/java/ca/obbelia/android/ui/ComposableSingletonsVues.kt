package ca.obbelia.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ca.obbelia.android.t

/**
 * Composable lambdas hoisted out of the composables in Vues.kt so that
 * they are created only once.
 */
object `ComposableSingletons$VuesKt` {

    internal val `lambda$-1213937036`: @Composable () -> Unit = {
        TuilePlus(30.dp)
    }

    internal val `lambda$1190715614`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Settings,
            contentDescription = t("Réglages")
        )
    }

    internal val `lambda$-1742442751`: @Composable () -> Unit = {
        AvatarMoi(26.dp)
    }

    /**
     * maxLines = 1 keeps the label on a single line; longer text is clipped instead of wrapping.
     */
    internal val `lambda$1099058078`: @Composable () -> Unit = {
        Text(
            text = t("Moi"),
            maxLines = 1
        )
    }

    /**
     * contentDescription is null, so accessibility services skip this icon as decorative; the
     * control around it must carry the label.
     */
    internal val `lambda$1669025791`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Clear,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = P.textePale
        )
    }

    internal val `lambda$1070783739`: @Composable () -> Unit = {
        Text(
            text = t("Supprimer la conversation ?"),
            color = P.texteFort
        )
    }

    /**
     * The RowScope receiver lets this lambda fill slots that lay out content in a Row, such as
     * button content.
     */
    internal val `lambda$246901236`: @Composable RowScope.() -> Unit = {
        Text(
            text = t("Supprimer"),
            color = P.danger
        )
    }

    internal val `lambda$632763638`: @Composable RowScope.() -> Unit = {
        Text(
            text = t("Annuler"),
            color = P.texte
        )
    }
}
