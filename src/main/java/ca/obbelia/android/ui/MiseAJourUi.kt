/*
 * Draws the in-app update banner and the update section of the About card as Compose UI, both read
 * from the shared MiseAJour state. Each composition reads MiseAJour.etat and MiseAJour.disponible
 * directly, and every button calls back into MiseAJour, which moves the state forward.
 * ContenuMiseAJour is used by both cards: it shows the announcement and notes, then branches on
 * the state. The Installation and Permission states return early, so their own buttons replace the
 * usual update row. Both public composables install RetourAutorisation, so MiseAJour.auRetour runs
 * each time the screen resumes while either card is composed.
 */
package ca.obbelia.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import ca.obbelia.android.Langue
import ca.obbelia.android.MiseAJour
import ca.obbelia.android.VersionDispo
import ca.obbelia.android.t

/// Bannieres de mise a jour.
///
/// [CarteMiseAJour] et [AProposMiseAJour] : meme progression, meme
/// avertissement reseau mobile, deux vues d'une seule machine d'etat.

/// Estimation de la taille a partir de la taille enregistree dans le release
/// (0 = inconnue, la ligne se tait).
private fun taille(octets: Long): String {
    if (octets <= 0) return ""
    // Adding half a mebibyte (524 288) before the integer division rounds to the nearest MiB
    // instead of truncating: 1 572 864 bytes gives 2097152 / 1048576 = 2, and 1 000 000 bytes
    // gives 1.
    val mo = (octets + 524_288L) / 1_048_576L
    // The number stays the same and only the unit label follows Langue.anglais.
    return if (Langue.anglais) "$mo MB" else "$mo Mo"
}

/// Apres les reglages systeme, rien ne nous previent de leur retour : on
/// reverifie l'autorisation nous-memes a chaque reprise.
@Composable
private fun RetourAutorisation() {
    val ctx = LocalContext.current
    // The block runs on every ON_RESUME of the current lifecycle owner and stops being registered
    // when this composable leaves composition.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        MiseAJour.auRetour(ctx)
    }
}

/// Carte bannissable : uniquement quand elle est visible et qu'une version
/// plus recente est annoncee.
@Composable
fun CarteMiseAJour() {
    // Both guards return before RetourAutorisation is called, so the resume check is only
    // registered while the banner is actually shown.
    if (!MiseAJour.carteVisible) return
    val dispo = MiseAJour.disponible ?: return
    RetourAutorisation()
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp).carte(14.dp)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        ContenuMiseAJour(dispo = dispo, bannissable = true)
    }
}

/// Contenu commun aux deux cartes : annonce, notes, progression et boutons.
@Composable
private fun ContenuMiseAJour(dispo: VersionDispo, bannissable: Boolean) {
    val ctx = LocalContext.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(8.dp).clip(formeRonde).background(P.accent))
        Spacer(Modifier.width(12.dp))
        Text(
            text = t("Obbelia %s est disponible").replace("%s", dispo.versionName),
            color = P.texteFort, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        )
    }

    // If the notes are blank for the current language, the notes line is left out entirely.
    val notes = dispo.notes(Langue.anglais)
    if (notes.isNotBlank()) {
        Text(
            text = notes, color = P.texte, fontSize = 13.sp,
            maxLines = 6, overflow = TextOverflow.Ellipsis,
        )
    }

    when (val e = MiseAJour.etat) {
        is MiseAJour.Etat.Telechargement -> {
            // A negative fraction means the progress is unknown, and the percent is then left off.
            // Otherwise toInt truncates, so 0.427 is shown as 42 %.
            Text(
                text = t("Téléchargement…") +
                    if (e.fraction >= 0f) " ${(e.fraction * 100).toInt()} %" else "",
                color = P.textePale, fontSize = 13.sp,
            )
            // The determinate bar is used only for a known fraction. The overload without progress
            // animates indefinitely.
            if (e.fraction >= 0f) {
                LinearProgressIndicator(
                    progress = { e.fraction },
                    modifier = Modifier.fillMaxWidth(),
                    color = P.accent, trackColor = P.filet,
                )
            } else {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = P.accent, trackColor = P.filet,
                )
            }
        }
        // No branch returns here, but enCours below also counts Verification, so the action row
        // stays hidden.
        MiseAJour.Etat.Verification -> Text(
            t("Vérification de l'empreinte SHA-256 et de la signature…"),
            color = P.textePale, fontSize = 13.sp,
        )
        MiseAJour.Etat.Installation -> {
            Text(
                t("Android demande de confirmer l'installation."),
                color = P.textePale, fontSize = 13.sp,
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Retrying calls installer directly and does not download again.
                BoutonAccent(t("Redemander la confirmation")) {
                    MiseAJour.installer(ctx)
                }
                TextButton(
                    onClick = { MiseAJour.annulerInstallation() },
                    shape = formeBouton,
                ) { Text(t("Annuler la mise à jour")) }
            }
            // Returning here skips the size line and the Update and Later buttons, so only retry
            // and cancel are offered while Android waits for confirmation.
            return
        }
        MiseAJour.Etat.Permission -> {
            Text(
                t("Pour installer la mise à jour, Android doit permettre à Obbelia " +
                    "d'installer des apps. Active « Autoriser cette source » pour " +
                    "Obbelia, puis reviens ici."),
                color = P.texteFort, fontSize = 13.sp,
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                BoutonAccent(t("Ouvrir les réglages")) {
                    MiseAJour.ouvrirAutorisation(ctx)
                }
            }
            // Only the settings button is shown here. When the user comes back, the ON_RESUME
            // check in RetourAutorisation lets MiseAJour re-test the permission.
            return
        }
        is MiseAJour.Etat.Erreur -> Text(
            text = e.message, color = P.danger, fontSize = 13.sp,
        )
        else -> {}
    }

    // This lists the states in which a download or install is under way and the action row must
    // stay hidden. Erreur is not included, so the Update button comes back after a failure.
    val enCours = MiseAJour.etat.let {
        it is MiseAJour.Etat.Telechargement || it == MiseAJour.Etat.Verification ||
            it == MiseAJour.Etat.Installation
    }
    if (!enCours) {
        // listOfNotNull drops missing pieces, which gives "25 Mo · réseau mobile", only one of the
        // two parts, or an empty string. An empty string hides the line.
        val reseau = listOfNotNull(
            taille(dispo.taille).takeIf { it.isNotEmpty() },
            if (MiseAJour.reseauMobile(ctx)) t("réseau mobile") else null,
        ).joinToString(" · ")
        if (reseau.isNotEmpty()) {
            Text(reseau, color = P.textePale, fontSize = 12.sp)
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            BoutonAccent(t("Mettre à jour")) { MiseAJour.mettreAJour(ctx) }
            // Only the banner can be postponed. The About card passes false, because it is always
            // shown.
            if (bannissable) {
                TextButton(onClick = { MiseAJour.plusTard() }, shape = formeBouton) {
                    Text(t("Plus tard"))
                }
            }
        }
    }
}

/// Carte A propos : toujours presente, porte aussi l'etat
/// « version de developpement » (pas d'auto-mise a jour en debug).
@Composable
fun AProposMiseAJour() {
    val ctx = LocalContext.current
    RetourAutorisation()
    Column(
        modifier = Modifier.fillMaxWidth().carte(16.dp).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Obbelia", color = P.texteFort, fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold)
        Text(t("Créé par") + t(" : ") + "Alex Morin",
            color = P.texte, fontSize = 13.sp)
        Text(
            t("Version installée") + t(" : ") + MiseAJour.nomInstalle,
            color = P.textePale, fontSize = 13.sp,
        )

        // The notice depends only on the debug flag and appears whether or not a release is
        // announced.
        if (MiseAJour.debug) {
            Text(
                t("Version de développement (debug, installée par adb) : elle ne se " +
                    "met pas à jour elle-même."),
                color = P.texte, fontSize = 13.sp,
            )
        }

        val dispo = MiseAJour.disponible
        val etat = MiseAJour.etat
        // The order of the branches matters. A debug build with an announced release gets
        // reinstall instructions instead of the update controls, because the first branch that
        // matches wins.
        when {
            dispo != null && MiseAJour.debug -> {
                Text(
                    text = t("La version release %s est publiée sur releases.example/obbelia. Pour l'utiliser : désinstalle cette version de développement, puis installe l'APK du site. Les mises à jour suivantes se feront dans l'app.")
                        .replace("%s", dispo.versionName),
                    color = P.texteFort, fontSize = 13.sp,
                )
            }
            // Outside debug, the About card reuses the banner's content without the Later button,
            // including its early returns for Installation and Permission.
            dispo != null -> ContenuMiseAJour(dispo = dispo, bannissable = false)
            // Recherche and AJour can only show here when no release is announced.
            etat == MiseAJour.Etat.Recherche -> {
                Text(t("Recherche…"), color = P.textePale, fontSize = 13.sp)
            }
            etat == MiseAJour.Etat.AJour -> {
                Text(t("Obbelia est à jour."), color = P.succes, fontSize = 13.sp)
            }
            else -> {
                // An error is shown here only when nothing is announced. Otherwise
                // ContenuMiseAJour already shows the message.
                if (etat is MiseAJour.Etat.Erreur) {
                    Text(text = etat.message, color = P.danger, fontSize = 13.sp)
                }
            }
        }

        // Unlike enCours, this also counts Recherche, so a manual check cannot start while one is
        // running.
        val chargement = etat.let {
            it is MiseAJour.Etat.Telechargement || it == MiseAJour.Etat.Verification ||
                it == MiseAJour.Etat.Installation || it == MiseAJour.Etat.Recherche
        }
        // The manual check button is hidden once a release is announced, because the update
        // controls take its place. In debug builds it stays visible.
        if (dispo == null || MiseAJour.debug) {
            OutlinedButton(
                onClick = { MiseAJour.verifier(ctx, manuel = true) },
                enabled = !chargement,
                shape = formeBouton,
            ) { Text(t("Chercher une mise à jour")) }
        }
    }
}
