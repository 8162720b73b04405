/*
 * Keeps fixed composable lambdas for icons, labels and dialog text as object fields, so each
 * lambda is built once and callers pass the same instance every time. None of them captures a
 * parameter, which is what lets a single instance be shared.
 */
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
 * Composable lambdas hoisted out of the composables in App.kt and Rangees.kt so that
 * they are created only once.
 */
object ComposableSingletonsVues {

    /**
     * The size is fixed at 30.dp, so every use of this lambda draws the same tile.
     */
    internal val tuilePlus: @Composable () -> Unit = {
        TuilePlus(30.dp)
    }

    /**
     * This icon has a content description, so accessibility services announce it.
     */
    internal val iconeReglages: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Settings,
            contentDescription = t("Réglages")
        )
    }

    internal val avatarMoi: @Composable () -> Unit = {
        AvatarMoi(26.dp)
    }

    internal val texteMoi: @Composable () -> Unit = {
        Text(
            text = t("Moi"),
            maxLines = 1
        )
    }

    /**
     * A null description marks this icon as decorative, so accessibility services skip it.
     */
    internal val iconeEffacer: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Clear,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = P.textePale
        )
    }

    internal val titreSupprimerConversation: @Composable () -> Unit = {
        Text(
            text = t("Supprimer la conversation ?"),
            color = P.texteFort
        )
    }

    /**
     * The RowScope receiver lets this lambda fill slots typed as row content, such as button
     * content; the body itself never uses the receiver.
     */
    internal val texteSupprimer: @Composable RowScope.() -> Unit = {
        Text(
            text = t("Supprimer"),
            color = P.danger
        )
    }

    /**
     * This lambda uses P.texte where texteSupprimer uses P.danger, so the two actions are shown in
     * different colours.
     */
    internal val texteAnnuler: @Composable RowScope.() -> Unit = {
        Text(
            text = t("Annuler"),
            color = P.texte
        )
    }
}
