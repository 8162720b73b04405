/*
 * Builds the spam UI: a menu label and icon that follow whether a conversation is marked, a toggle
 * that either unmarks at once or hands off to a confirmation, a dialog that marks a conversation
 * through a single choice row, and a settings section that lists every spam conversation. Spam
 * state is read from Marques and Spam and changed only through Marques.pasSpam, Spam.marquer,
 * Spam.vider or Depot.supprimer. In the section, aViderSpam splits the list into deletable and
 * remaining conversations. The deletable ones drive the bulk-delete button and dialog, and the
 * remaining ones drive the explanatory note. Two remembered values decide which confirmation
 * dialog is showing.
 */
package ca.obbelia.android.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ca.obbelia.android.Conv
import ca.obbelia.android.Depot
import ca.obbelia.android.Langue
import ca.obbelia.android.Marques
import ca.obbelia.android.Spam
import ca.obbelia.android.aViderSpam
import ca.obbelia.android.nomAffiche
import ca.obbelia.android.peutSupprimer
import ca.obbelia.android.t
import ca.obbelia.android.texteSuppression

val spamCancelButton: @Composable RowScope.() -> Unit = { Text(t("Annuler"), color = P.texte) }

/**
 * Shown inside a column with 16 dp padding and 14 sp pale text, and it tells the user where the
 * spam action lives in the conversation menu.
 */
val spamEmptyMessage: @Composable ColumnScope.() -> Unit = {
    Text(t("Aucune conversation marquée comme spam. « Marquer comme spam » est dans le menu d'une conversation, sous « Classer… »."),
        modifier = Modifier.padding(16.dp), color = P.textePale, fontSize = 14.sp)
}

val spamClearAllButton: @Composable RowScope.() -> Unit = { Text(t("Tout vider"), color = P.danger) }

/**
 * The layout is an 18 dp icon, a 6 dp gap, then the label, all in the accent colour.
 * spamDeleteButton below repeats the same layout in the danger colour.
 */
val spamNotSpamButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.CheckCircle, null, Modifier.size(18.dp), tint = P.accent)
    Spacer(Modifier.width(6.dp))
    Text(t("Ce n'est pas du spam"), color = P.accent)
}

val spamDeleteButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Delete, null, Modifier.size(18.dp), tint = P.danger)
    Spacer(Modifier.width(6.dp))
    Text(t("Supprimer"), color = P.danger)
}

val spamConfirmDialogTitle: @Composable () -> Unit = { Text(t("Supprimer la conversation ?"), color = P.texteFort) }

val spamConfirmDelete: @Composable RowScope.() -> Unit = { Text(t("Supprimer"), color = P.danger) }

/** Libelle de l'entree du menu pour ce spam: l'action inverse de l'etat actuel. */
fun texteSpam(id: String): String = t(
    if (Marques.estSpam(id)) "Ce n'est pas du spam" else "Marquer comme spam"
)

/** L'icone suit les memes regles: un spam confirme porte une coche. */
fun iconeSpam(id: String): ImageVector =
    if (Marques.estSpam(id)) Icons.Filled.CheckCircle else Icones.spam

/** Bascule spam en un geste: si ce chat l'est, on le sort tout de suite.
 *  S'il ne l'est pas, on ouvre la confirmation. */
fun basculerSpam(id: String, ouvrir: () -> Unit) {
    // Unmarking happens immediately with no dialog, while marking is left to the caller's ouvrir
    // callback, so only the marking direction can be confirmed.
    if (Marques.estSpam(id)) Marques.pasSpam(id) else ouvrir()
}

/** Confirmation de spam: elle nomme le chat et dit ce que le geste fait. */
@Composable
fun FenetreSpam(c: Conv, fermer: () -> Unit, marquee: () -> Unit = {}) {
    // The dialog's only button sits in the confirmButton slot and it dismisses, so marking can
    // only happen through the choice row in the text area.
    AlertDialog(
        onDismissRequest = fermer,
        confirmButton = { TextButton(shape = formeBouton, onClick = fermer) { Text(t("Annuler"), color = P.textePale) } },
        title = {
            Column {
                Text(t("Marquer comme spam"), color = P.texteFort, fontWeight = FontWeight.Bold)
                // A single line with an ellipsis keeps a long conversation name from making the
                // title grow.
                Text(nomAffiche(c), color = P.textePale, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    t("Elle quitte la boîte de réception, ne notifie plus et va dans Réglages > Spam."),
                    color = P.textePale, fontSize = 13.sp,
                    modifier = Modifier.padding(start = 8.dp, end = 8.dp, bottom = 6.dp)
                )
                // The order matters: the conversation is marked first, then the dialog closes,
                // then marquee runs. Since marquee defaults to a no-op, callers that need no
                // follow-up can omit it.
                FenetreSpamChoix(
                    icone = Icones.spam, titre = t("Marquer comme spam"), detail = null, couleur = P.texte
                ) { Spam.marquer(c); fermer(); marquee() }
            }
        },
        containerColor = P.menu
    )
}

@Composable
private fun FenetreSpamChoix(icone: ImageVector, titre: String, detail: String?, couleur: Color, action: () -> Unit) {
    // clip comes before clickable, so the press ripple stays inside the 12 dp rounded shape.
    // Padding comes after, so the touch target includes the 8 dp inset.
    Row(
        Modifier.fillMaxWidth().clip(forme(12.dp)).clickable { action() }.padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon sits centred in a 34 dp circle with a 1 dp thin outline, and it is tinted with
        // couleur.
        Box(
            Modifier.size(34.dp).clip(formeRonde).border(1.dp, P.traitFin, formeRonde),
            contentAlignment = Alignment.Center
        ) { Icon(icone, null, Modifier.size(18.dp), tint = couleur) }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(titre, color = P.texteFort, fontWeight = FontWeight.SemiBold)
            // A null detail renders no second line. FenetreSpam always passes null, so there its
            // rows show the title alone.
            detail?.let { Text(it, color = P.textePale, fontSize = 12.sp) }
        }
    }
}

@Composable
fun SectionSpam(ouvrir: (String) -> Unit) {
    val liste = Spam.liste
    // aSupprimer holds the conversation waiting for single-delete confirmation (null means no
    // dialog), and toutSupprimer shows the bulk dialog. Both remember calls come before the early
    // return, so they run on every composition whether or not the list is empty.
    var aSupprimer by remember { mutableStateOf<Conv?>(null) }
    var toutSupprimer by remember { mutableStateOf(false) }

    if (liste.isEmpty()) {
        // With an empty list only the placeholder cell is shown and nothing below runs, so neither
        // dialog can open.
        Groupe { Cellule(Icons.Outlined.Block, t("Aucun spam"), muet = true) }
        return
    }

    // The pair destructures as (deletable, remaining). The bulk button, the bulk title count and
    // the note below all use these two lists rather than liste itself.
    val (supprimables, restants) = aViderSpam(liste)

    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the summary take the free width, which pushes the optional bulk button
        // to the row's end.
        Text(
            if (Langue.anglais) "${liste.size} conversation(s) · no notifications, out of the inbox"
            else "${liste.size} conversation(s) · sans notification, hors de la boîte",
            color = P.textePale, fontSize = 13.sp, modifier = Modifier.weight(1f)
        )
        // The bulk button is hidden when no listed conversation is deletable, even if the list
        // itself is not empty.
        if (supprimables.isNotEmpty()) {
            TextButton(shape = formeBouton, onClick = { toutSupprimer = true }) { Text(t("Vider le spam"), color = P.risque) }
        }
    }

    Groupe {
        liste.forEachIndexed { i, c ->
            if (i > 0) HorizontalDivider(Modifier.padding(start = 70.dp), color = P.traitFin)
            Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp)) {
                Row(
                    Modifier.fillMaxWidth().clip(forme(12.dp)).clickable { ouvrir(c.id) },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Avatar(c, 44.dp, grise = true)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(nomAffiche(c), color = P.texteFort, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // A conversation with no entry in Marques.spam falls back to 0, and any
                        // value that is not positive produces no "Marked" prefix.
                        val depuis = Marques.spam[c.id] ?: 0L
                        val quand = if (depuis > 0) {
                            if (Langue.anglais) "Marked ${heureListe(depuis)}" else "Marquée ${heureListe(depuis)}"
                        } else ""
                        // Empty parts are dropped before joining. For example, quand "" with
                        // preview "Hi" gives "Hi", both set give "Marked … · Hi", and both empty
                        // give "".
                        val apercu = listOf(quand, c.preview).filter { it.isNotEmpty() }.joinToString(" · ")
                        Text(apercu, color = P.textePale, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                Row(
                    Modifier.fillMaxWidth().padding(start = 50.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // Unmarking from this list is immediate and has no confirmation, unlike
                    // deletion.
                    TextButton(shape = formeBouton, onClick = { Marques.pasSpam(c.id) }) { Text(t("Ce n'est pas du spam"), color = P.texte) }
                    // Supprimer seulement si le service du chat le permet
                    if (c.peutSupprimer) {
                        // The button only stores the conversation; the dialog further down
                        // performs the deletion after the user confirms.
                        TextButton(shape = formeBouton, onClick = { aSupprimer = c }) { Text(t("Supprimer"), color = P.risque) }
                    }
                }
            }
        }
    }

    // The note appears only when some spam conversations cannot be deleted, and its count comes
    // from restants.
    if (restants.isNotEmpty()) {
        Text(
            if (Langue.anglais) "${restants.size} conversation(s) can't be deleted from Obbelia for their service: they stay here, silent. Delete them in the service's app if needed."
            else "${restants.size} conversation(s) ne peuvent pas être supprimée(s) depuis Obbelia pour leur service : elles restent ici, sans bruit. Supprime-les dans l'app du service au besoin.",
            color = P.textePale, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 6.dp)
        )
    }

    // Confirming clears aSupprimer before calling Depot.supprimer, so the dialog closes in the
    // same click. Cancelling or dismissing only clears the state.
    aSupprimer?.let { c ->
        AlertDialog(
            onDismissRequest = { aSupprimer = null },
            confirmButton = { TextButton(shape = formeBouton, onClick = { aSupprimer = null; Depot.supprimer(c.id) }) { Text(t("Supprimer"), color = P.risque) } },
            dismissButton = { TextButton(shape = formeBouton, onClick = { aSupprimer = null }) { Text(t("Annuler"), color = P.textePale) } },
            title = { Text(t("Supprimer pour tout le monde ?"), color = P.texteFort) },
            text = { Text(c.texteSuppression, color = P.texte) },
            containerColor = P.menu
        )
    }

    // The title counts only supprimables. When restants is not empty, the text appends a paragraph
    // saying how many conversations will stay behind, and confirming calls Spam.vider.
    if (toutSupprimer) {
        AlertDialog(
            onDismissRequest = { toutSupprimer = false },
            confirmButton = { TextButton(shape = formeBouton, onClick = { toutSupprimer = false; Spam.vider() }) { Text(t("Supprimer"), color = P.risque) } },
            dismissButton = { TextButton(shape = formeBouton, onClick = { toutSupprimer = false }) { Text(t("Annuler"), color = P.textePale) } },
            title = { Text(if (Langue.anglais) "Delete ${supprimables.size} conversation(s)?" else "Supprimer ${supprimables.size} conversation(s) ?", color = P.texteFort) },
            text = {
                val base = if (Langue.anglais)
                    "They will be deleted from their service, on all your devices. This is permanent."
                else
                    "Elles seront supprimées de leur service, sur tous tes appareils. C'est définitif."
                val fin = if (restants.isEmpty()) ""
                else if (Langue.anglais)
                    "\n\n${restants.size} other(s) stay in Spam: their service can't delete from Obbelia."
                else
                    "\n\n${restants.size} autre(s) reste(nt) dans Spam : leur service ne permet pas de supprimer depuis Obbelia."
                Text(base + fin, color = P.texte)
            },
            containerColor = P.menu
        )
    }
}
