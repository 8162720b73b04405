/*
 * Builds the pieces of the new-conversation sheet in Compose: pill chips, a row that switches
 * group mode, a scrollable strip of chosen contacts, a group-name field with a Create button, a
 * round checkbox, and a lazy-list section for finding and adding Snapchat users. The group pieces
 * read a ChoixNouveau passed in by the caller and report taps through callbacks such as basculer,
 * enlever, changerNom and creer, so the caller must hold the state and recompose with the updated
 * choice. The friend section reads Depot directly instead. It starts a search, then shows a
 * waiting line, an empty line or the results, depending on Depot.rechercheAmis, rechercheAmisFinie
 * and utilisateurs. Colours, shapes and fonts all come from P, formePilule and formeRonde.
 */
package ca.obbelia.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.obbelia.android.ChoixNouveau
import ca.obbelia.android.Depot
import ca.obbelia.android.R
import ca.obbelia.android.Service
import ca.obbelia.android.t

// ----------------------------------------------------------------------
//  Pièces de la feuille de nouvelle conversation.
// ----------------------------------------------------------------------

/**
 * Puce en forme de pilule.
 *
 * Seule une puce permise réagit à l'appui ; une puce non permise est estompée,
 * sauf en mode P.ega. Le contenu reçoit la couleur du texte à employer.
 */
@Composable
fun Puce(
        actif: Boolean,
        permise: Boolean,
        onClick: () -> Unit,
        contenu: @Composable RowScope.(Color) -> Unit,
) {
    // actif is tested first, so an active chip takes the accent colour even when it is not
    // permise. For example, actif=false with permise=true gives P.texteFort, and both false give
    // P.textePale.
    val couleur =
            when {
                actif -> P.accent
                permise -> P.texteFort
                else -> P.textePale
            }

    // Modifier order matters here: clip comes before background so the fill follows the pill
    // shape. clickable is added only when permise, so a non-permise chip takes no tap at all. The
    // 0.45 alpha applies only when the chip is not permise and P.ega is false. Padding comes last,
    // so it sits inside the tap area.
    Row(
            Modifier.height(34.dp)
                    .clip(formePilule)
                    .background(if (actif) P.choisi else P.champ)
                    .border(1.dp, if (actif) P.accent else P.traitFin, formePilule)
                    .then(if (permise) Modifier.clickable(onClick = onClick) else Modifier)
                    .then(if (!permise && !P.ega) Modifier.alpha(0.45f) else Modifier)
                    .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
    ) { contenu(couleur) }
}

/**
 * Ligne « Créer un groupe », qui bascule le mode groupe.
 *
 * Quand le groupe n'est pas offert pour le service, la ligne est estompée et
 * ne réagit pas à l'appui.
 */
@Composable
fun LigneCreerGroupe(
        choix: ChoixNouveau,
        connectes: List<Service>,
        basculer: () -> Unit,
) {
    // Read once and reused to gate the tap, the fading and the title colour below, so all three
    // always agree.
    val groupeOffert = choix.groupeOffert

    Column {
        // The whole row is the toggle: it is tinted while group mode is on, takes taps only when
        // the group is offered, and is faded to 0.5 when it is not offered and P.ega is false.
        Row(
                Modifier.fillMaxWidth()
                        .then(if (choix.groupe) Modifier.background(P.choisi) else Modifier)
                        .then(if (groupeOffert) Modifier.clickable(onClick = basculer) else Modifier)
                        .then(if (!groupeOffert && !P.ega) Modifier.alpha(0.5f) else Modifier)
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
        ) {
            // The round icon badge fills with P.accentPlein in group mode and swaps its tint to
            // P.surAccent, so the icon stays readable on the filled background.
            Box(
                    Modifier.size(42.dp)
                            .clip(formeRonde)
                            .background(if (choix.groupe) P.accentPlein else P.champ),
                    contentAlignment = Alignment.Center,
            ) {
                Icon(
                        painterResource(R.drawable.ic_groupe),
                        contentDescription = null,
                        Modifier.size(24.dp),
                        tint = if (choix.groupe) P.surAccent else P.accent,
                )
            }
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text column all the remaining width, which keeps the close icon
            // pushed to the right edge.
            Column(Modifier.weight(1f)) {
                Text(
                        t("Créer un groupe"),
                        color = if (groupeOffert) P.texteFort else P.textePale,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                )
                // The "not offered" case wins over everything else. Otherwise a hint appears only
                // in group mode with nobody chosen yet. For example, groupe=true with an empty
                // choisis shows the hint; once one contact is added, detail becomes null and the
                // second line disappears.
                val detail =
                        when {
                            !groupeOffert -> t("Pas encore offert pour ce service")
                            choix.groupe && choix.choisis.isEmpty() ->
                                    t("Choisis les personnes du groupe")
                            else -> null
                        }
                if (detail != null) {
                    Text(detail, color = P.textePale, fontSize = 13.sp, maxLines = 1)
                }
            }
            // The close icon has no click of its own; tapping anywhere on the row calls basculer,
            // which is what leaves group mode.
            if (choix.groupe) {
                Icon(
                        Icons.Filled.Close,
                        contentDescription = t("Fermer"),
                        Modifier.size(20.dp),
                        tint = P.textePale,
                )
            }
        }
        // The lock note depends only on choix.verrou being non-null, not on choix.groupe, and it
        // is cut to one line with an ellipsis.
        val verrouTexte = if (choix.verrou != null) t("Un groupe reste sur un seul service") else null
        if (verrouTexte != null) {
            Text(
                    verrouTexte,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    color = P.textePale,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
            )
        }
    }
}

/**
 * Les contacts choisis, chacun en puce qui se retire d'un appui.
 */
@Composable
fun PucesChoisis(
        choix: ChoixNouveau,
        enlever: (String) -> Unit,
) {
    // horizontalScroll lets many chips run past the screen edge. rememberScrollState keeps the
    // scroll position across recompositions.
    Row(
            Modifier.fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each entry is split into an id and a display name. Only the id reaches enlever, so
        // removal works by id even if two contacts share a name.
        for ((id, nom) in choix.choisis) {
            // Every chosen chip is both active and permise, so it shows the accent colour and a
            // single tap removes it.
            Puce(actif = true, permise = true, onClick = { enlever(id) }) { couleur ->
                Box(
                        Modifier.size(24.dp).clip(formeRonde).background(P.avatarDefaut),
                        contentAlignment = Alignment.Center,
                ) {
                    // The small avatar shows up to two initials from the name. For example, "marie
                    // claire dubois" gives "MC", and a name made only of symbols gives an empty
                    // string.
                    Text(
                            initialesCourtes(nom),
                            color = Color.White,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold,
                    )
                }
                // The width cap of 150dp with an ellipsis keeps one long name from crowding out
                // the other chips.
                Text(
                        nom,
                        modifier = Modifier.widthIn(max = 150.dp),
                        color = couleur,
                        fontSize = 14.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                )
                Icon(
                        Icons.Filled.Close,
                        contentDescription = t("Retirer"),
                        Modifier.size(16.dp),
                        tint = couleur,
                )
            }
        }
    }
}

/** Premier caractère alphanumérique des deux premiers mots, en majuscules. */
private fun initialesCourtes(nom: String): String =
        nom.split(Regex("\\s+"))
                .mapNotNull { it.firstOrNull { c -> c.isLetterOrDigit() } }
                .take(2)
                .joinToString("")
                .uppercase()

/**
 * Le champ de nom du groupe et le bouton « Créer ».
 *
 * Rien n'est affiché tant qu'aucun service n'est verrouillé ; « Créer » ne
 * réagit que lorsque le choix est prêt.
 */
@Composable
fun BarreCreer(
        choix: ChoixNouveau,
        nom: String,
        changerNom: (String) -> Unit,
        creer: () -> Unit,
) {
    // Returning early means the composable emits nothing at all until a service is locked, so the
    // name field and Create button appear only after that.
    if (choix.verrou == null) return
    // pret gates both the Create tap and its colours, so the button looks disabled exactly when it
    // ignores taps.
    val pret = choix.pret

    Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
    ) {
        // The field takes weight(1f) so it absorbs the spare width while the Create button keeps
        // its natural size.
        Box(
                champRond(Modifier.weight(1f)).padding(horizontal = 12.dp, vertical = 10.dp),
                contentAlignment = Alignment.CenterStart,
        ) {
            // BasicTextField has no placeholder of its own. This text is drawn in the same Box and
            // aligned CenterStart, so it sits under the field and shows only while the name is
            // empty.
            if (nom.isEmpty()) {
                Text(t("Nom du groupe (facultatif)"), color = P.textePale, fontSize = 15.sp, maxLines = 1)
            }
            // The field is controlled: it shows only the nom passed in. changerNom must therefore
            // store the new value and recompose, or typed characters will not appear.
            BasicTextField(
                    value = nom,
                    onValueChange = changerNom,
                    modifier = Modifier.fillMaxWidth(),
                    textStyle =
                            TextStyle(
                                    color = P.texteFort,
                                    fontSize = 15.sp,
                                    fontFamily = P.police,
                            ),
                    cursorBrush = SolidColor(P.accent),
                    singleLine = true,
            )
        }
        Spacer(Modifier.width(10.dp))
        // The button is a clipped Box with a conditional clickable rather than a Button. When it
        // is not pret it shows P.champ and takes no taps.
        Box(
                Modifier.height(42.dp)
                        .clip(formePilule)
                        .background(if (pret) P.accentPlein else P.champ)
                        .then(if (pret) Modifier.clickable(onClick = creer) else Modifier)
                        .padding(horizontal = 18.dp),
                contentAlignment = Alignment.Center,
        ) {
            // The label always carries the number of chosen contacts. For example, with two
            // contacts chosen it ends in " · 2", and it reads " · 0" when the list is empty.
            Text(
                    t("Créer") + " · " + choix.choisis.size,
                    color = if (pret) P.surAccent else P.textePale,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** Case ronde, cochée ou vide. */
@Composable
fun Coche(oui: Boolean) {
    // When checked, the circle is filled and shows a check. When unchecked, it shows only a 2dp
    // outline in P.traitFin with no icon.
    Box(
            Modifier.size(24.dp)
                    .clip(formeRonde)
                    .then(
                            if (oui) Modifier.background(P.accentPlein)
                            else Modifier.border(2.dp, P.traitFin, formeRonde)
                    ),
            contentAlignment = Alignment.Center,
    ) {
        if (oui) {
            Icon(
                    Icons.Filled.Check,
                    contentDescription = null,
                    Modifier.size(16.dp),
                    tint = P.surAccent,
            )
        }
    }
}

/**
 * La section « Nouveaux amis » : recherche d'utilisateurs sur Snapchat et
 * envoi de demandes d'ajout.
 */
fun LazyListScope.nouveauxAmis(texte: String) {
    // The trimmed text is used for the length test, for the search call and for the comparison
    // with Depot.rechercheAmis. For example, "  abc " counts as three characters and matches a
    // search made for "abc".
    val ici = texte.trim()

    // Fixed string keys keep these rows distinct from the "ami-" keys of the result rows.
    item(key = "amis-titre") {
        SousTitrePanneau(t("Nouveaux amis"), trait = true)
    }
    item(key = "amis-bouton") {
        // La recherche demande au moins 3 caractères et un Snapchat prêt.
        val parle = ici.length >= 3
        // For example, "ab" leaves both flags false and shows the prompt to type more. "abc" with
        // Snapchat not ready shows the search label, dimmed to 0.55 alpha and not tappable.
        val dispo = parle && Depot.pret(Service.SNAPCHAT)
        Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
        ) {
            // clickable(enabled = dispo) keeps the node clickable but ignores taps while disabled.
            // A tap starts Depot.chercherUtilisateurs with the trimmed text, which later lets the
            // check below match.
            Box(
                    Modifier.clip(CircleShape)
                            .background(if (dispo) JAUNE_SNAP else GRIS_SNAP)
                            .clickable(enabled = dispo) { Depot.chercherUtilisateurs(ici) }
                            .padding(horizontal = 18.dp, vertical = 10.dp),
            ) {
                Text(
                        if (parle) {
                            // The literal "%s" is swapped for the typed text with a plain replace,
                            // so every occurrence in the returned string is filled in.
                            t("Chercher « %s » sur Snapchat").replace("%s", ici)
                        } else {
                            t("Écris un nom ou un pseudo (3 lettres ou plus)")
                        },
                        color = ENCRE_SNAP.copy(alpha = if (dispo) 1f else 0.55f),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                )
            }
        }
    }

    // Aucune recherche lancée pour ce texte : rien d'autre à afficher (ni les résultats d'un autre).
    if (Depot.rechercheAmis != ici) return

    // While a search for this text is still running, only the waiting row is added, and the return
    // keeps any results from being listed.
    if (!Depot.rechercheAmisFinie) {
        item(key = "amis-attente") {
            Box(
                    Modifier.fillMaxWidth().padding(24.dp),
                    contentAlignment = Alignment.Center,
            ) {
                Text(
                        t("Recherche sur Snapchat…"),
                        color = P.textePale,
                        fontSize = 14.sp,
                        overflow = TextOverflow.Ellipsis,
                )
            }
        }
        return
    }

    // Reached only after the search is finished; an empty list gives a single "Aucun résultat"
    // row.
    if (Depot.utilisateurs.isEmpty()) {
        item(key = "amis-rien") {
            Box(
                    Modifier.fillMaxWidth().padding(24.dp),
                    contentAlignment = Alignment.Center,
            ) {
                Text(
                        t("Aucun résultat"),
                        color = P.textePale,
                        fontSize = 14.sp,
                        overflow = TextOverflow.Ellipsis,
                )
            }
        }
        return
    }

    // Lazy-list keys must be unique, so each user id must appear only once in Depot.utilisateurs.
    // The "ami-" prefix keeps these keys apart from the fixed section keys.
    items(Depot.utilisateurs, key = { "ami-${it.id}" }) { u ->
        Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                // An empty display name falls back to the pseudo. The pseudo line below is shown
                // only when the pseudo is non-empty.
                Text(
                        u.nom.ifEmpty { u.pseudo },
                        color = P.texte,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                )
                if (u.pseudo.isNotEmpty()) {
                    Text(
                            u.pseudo,
                            color = P.textePale,
                            fontSize = 14.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                    )
                }
            }
            // Membership in Depot.ajoutsEnCours marks a request that has been sent and is not yet
            // finished; it drives the disabled state and the label of the add button.
            val encours = u.id in Depot.ajoutsEnCours
            // ami is checked before demande, so a user flagged both shows "Déjà ami". The add
            // button appears only when neither flag is set.
            when {
                u.ami -> {
                    Text(
                            t("Déjà ami"),
                            color = P.textePale,
                            fontSize = 14.sp,
                    )
                }
                u.demande -> {
                    Text(
                            t("Demande envoyée"),
                            color = P.textePale,
                            fontSize = 14.sp,
                    )
                }
                else -> {
                    // While a request is in flight, the button ignores taps and reads "Envoi…", so
                    // a second tap cannot call ajoutAmi again for the same user.
                    Box(
                            Modifier.clip(CircleShape)
                                    .background(JAUNE_SNAP)
                                    .clickable(enabled = !encours) { ajoutAmi(u) }
                                    .padding(horizontal = 18.dp, vertical = 8.dp),
                    ) {
                        Text(
                                if (encours) t("Envoi…") else t("Ajouter"),
                                color = ENCRE_SNAP,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}
