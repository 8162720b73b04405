package ca.obbelia.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ca.obbelia.android.t

val spamCancelButton: @Composable RowScope.() -> Unit = { Text(t("Annuler"), color = P.texte) }

/**
 * Stands in for the list when no conversation is marked spam. The ColumnScope receiver means it
 * goes in a column slot.
 */
val spamEmptyMessage: @Composable ColumnScope.() -> Unit = {
    Text(t("Aucune conversation marquée comme spam. « Marquer comme spam » est dans le menu d'une conversation, sous « Classer… »."),
        modifier = Modifier.padding(16.dp), color = P.textePale, fontSize = 14.sp)
}

val spamClearAllButton: @Composable RowScope.() -> Unit = { Text(t("Tout vider"), color = P.danger) }

/**
 * The icon has no content description, so the text alone labels this button for screen readers.
 */
val spamNotSpamButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.CheckCircle, null, Modifier.size(18.dp), tint = P.accent)
    Spacer(Modifier.width(6.dp))
    Text(t("Ce n'est pas du spam"), color = P.accent)
}

/**
 * Uses the same 18 dp icon and 6 dp gap as the not-spam button, in the danger colour.
 */
val spamDeleteButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Delete, null, Modifier.size(18.dp), tint = P.danger)
    Spacer(Modifier.width(6.dp))
    Text(t("Supprimer"), color = P.danger)
}

/**
 * Plain lambda, not RowScope, because dialog titles take no row receiver.
 */
val spamConfirmDialogTitle: @Composable () -> Unit = { Text(t("Supprimer la conversation ?"), color = P.texteFort) }

val spamConfirmDelete: @Composable RowScope.() -> Unit = { Text(t("Supprimer"), color = P.danger) }

val spamCancelButtonSecond: @Composable RowScope.() -> Unit = { Text(t("Annuler"), color = P.texte) }

val spamClearAllButtonSecond: @Composable RowScope.() -> Unit = { Text(t("Tout vider"), color = P.danger) }

val spamCancelButtonThird: @Composable RowScope.() -> Unit = { Text(t("Annuler"), color = P.texte) }
