package ca.obbelia.android.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.obbelia.android.CacheMarques
import ca.obbelia.android.Contacts
import ca.obbelia.android.Conv
import ca.obbelia.android.Depot
import ca.obbelia.android.Etat
import ca.obbelia.android.GroupeAuto
import ca.obbelia.android.Langue
import ca.obbelia.android.MembreMosaique
import ca.obbelia.android.R
import ca.obbelia.android.Service
import ca.obbelia.android.nomAffiche
import ca.obbelia.android.photoPerso
import ca.obbelia.android.principaleDe
import ca.obbelia.android.t
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val GRIS_ABSENT = Color(0xFF6E6E73)


// ---------- Logos & avatars ----------

@DrawableRes
fun iconeService(s: Service): Int = when (s) {
    // This `when` has no `else`, so a new `Service` value will not compile until it has a logo
    // here.
    Service.SNAPCHAT -> R.drawable.service_snapchat
}

/** Forme du petit logo de service sur l'avatar : coins arrondis à 30 % de la taille. */
fun formeLogo(taille: Dp): Shape = forme(taille * 0.3f)

fun couleurEtat(e: Etat): Color = when (e) {
    Etat.PRET -> P.succes
    Etat.ARRETE, Etat.TELEPHONE_HORS_LIGNE, Etat.NON_ASSOCIE -> P.danger
    else -> P.averti
}

/** Parse "#RRGGBB" -> Color, ou null si invalide. */
fun couleurHex(s: String): Color? {
    val r = s.removePrefix("#")
    // Only the six-digit form is accepted. "#RGB" and "#AARRGGBB" return null, and callers then
    // fall back to the default avatar color.
    if (r.length != 6) return null
    val v = r.toLongOrNull(16) ?: return null
    // Sets the alpha byte to FF so the six hex digits give an opaque color, e.g. "#336699" becomes
    // 0xFF336699.
    return Color(v or 0xFF000000)
}

private fun initiales(nom: String): String? {
    // Takes the first letter or digit of each of the first two words that have one, e.g. "jean-luc
    // tremblay" gives "JT".
    val parts = nom.split(Regex("\\s+"))
        .mapNotNull { it.firstOrNull { c -> c.isLetterOrDigit() } }
        .take(2)
    val s = parts.joinToString("").uppercase()
    // A name whose initials are all digits, such as "555 1234" giving "51", returns null, so a
    // phone-number name shows the silhouette. An empty name also returns null.
    if (s.isEmpty() || s.all { it.isDigit() }) return null
    return s
}

/** Initiales d'un membre de mosaïque, mêmes règles que celles d'une conversation. */
fun initialesMembre(nom: String): String? = initiales(nom)

/**
 * Avatar d'une conversation : icône de groupe automatique, mosaïque de groupe, photo, ou
 * initiales colorées sur `conv.color`, + petit logo de service en coin. `grise` = avatar passé
 * au filtre gris (fond gris pour les initiales). `propre` = on ne remonte ni à la conversation
 * principale ni à la photo perso, et les initiales viennent du nom brut de la conversation.
 */
@Composable
fun Avatar(
    conv: Conv,
    taille: Dp,
    badge: Boolean = true,
    grise: Boolean = false,
    propre: Boolean = false,
    groupeAuto: GroupeAuto? = null,
) {
    val principale = if (propre) null else principaleDe(conv)
    // Photo priority is the personal photo, then the main conversation's photo, then this
    // conversation's own. With `propre`, only the last one is tried.
    val photo = (if (propre) null else photoPerso(conv))
        ?: principale?.let { photoDe(taille, it) }
        ?: photoDe(taille, conv)
    // A photo wins over the member mosaic, because the mosaic is looked up only when no photo was
    // found.
    val membres = if (photo == null) mosaiqueDe(conv) else null
    Box(Modifier.size(taille)) {
        val cadre = Modifier.cadreAvatar(taille)
        // An automatic-group icon wins over every other avatar, even when a photo or mosaic
        // exists.
        if (groupeAuto != null) {
            AvatarGroupe(groupeAuto, taille)
        } else if (membres != null) {
            Mosaique(membres, taille, grise)
        } else if (photo != null) {
            Box(Modifier.align(Alignment.Center)) {
                ImageFichier(
                    donnees = photo, taillePx = 256,
                    modifier = cadre.background(P.surface)
                        .then(if (grise) Modifier.alpha(0.7f) else Modifier),
                    filtre = if (grise) filtreGris else null,
                    pixels = if (P.retro) 32 else 0,
                )
            }
        } else {
            val couleur = if (grise) GRIS_ABSENT else couleurHex(conv.color) ?: P.avatarDefaut
            Box(
                cadre.align(Alignment.Center).background(fondAvatar(couleur)),
                contentAlignment = Alignment.Center,
            ) {
                // Groups never get initials, so a group with neither photo nor mosaic shows the
                // silhouette.
                val ini = if (conv.group) null else initiales(if (propre) conv.name else nomAffiche(conv))
                // Pas d'initiales (groupe ou nom sans lettre) : silhouette.
                if (ini != null)
                    Text(ini, color = Color.White, fontSize = (taille.value * 0.38f).sp, fontWeight = FontWeight.SemiBold)
                else
                    Icon(Icons.Default.Person, null, Modifier.size(taille * 0.5f), tint = Color.White)
            }
        }
        if (badge) {
            // The service logo is 36 % of the avatar, e.g. 14.4 dp on a 40 dp avatar.
            val logo = taille * 0.36f
            Image(
                painter = painterResource(iconeService(conv.service)),
                contentDescription = null,
                modifier = Modifier.align(Alignment.BottomEnd).size(logo)
                    .border(2.dp, P.fond, formeLogo(logo))
                    .padding(1.dp).clip(formeLogo(logo)),
            )
        }
    }
}

/** Mosaïque de membres d'un groupe, seulement si la conversation est un groupe et que la liste n'est pas vide. */
private fun mosaiqueDe(conv: Conv): List<MembreMosaique>? =
    if (conv.group) Depot.mosaiques[conv.id]?.takeIf { it.isNotEmpty() } else null

/**
 * Photo d'une conversation : photo de contact (grande version dès 48 dp), sinon avatar du dépôt,
 * sinon avatar du cache de marques — ce dernier seulement s'il n'y a pas de mosaïque.
 */
private fun photoDe(taille: Dp, conv: Conv): String? =
    Contacts.photoPour(conv, taille >= 48.dp)
        ?: Depot.avatarDe(conv)
        ?: if (mosaiqueDe(conv) == null) CacheMarques.avatar(conv.id) else null

/**
 * Mosaïque de groupe : grille de mini-avatars de membres placés par [placesMosaique]. Chaque case
 * = photo du membre, sinon ses initiales sur sa couleur, sinon silhouette.
 */
@Composable
fun Mosaique(membres: List<MembreMosaique>, taille: Dp, grise: Boolean = false) {
    val mosaique = placesMosaique(membres.size)
    val cote = taille * mosaique.cote
    Box(Modifier.size(taille)) {
        // `zip` stops at the shorter list, so members beyond the places given by `placesMosaique`
        // are not drawn.
        for ((membre, place) in membres.zip(mosaique.places)) {
            val (x, y) = place
            // `x` and `y` are fractions of the full size. For example, 0.5 on a 40 dp avatar
            // places the tile at 20 dp.
            Box(Modifier.offset(taille * x, taille * y)) {
                MembreAvatar(membre, cote, grise)
            }
        }
    }
}

/** Une case de la mosaïque. `grise` = photo passée au filtre gris, fond gris pour les initiales. */
@Composable
private fun MembreAvatar(membre: MembreMosaique, taille: Dp, grise: Boolean) {
    val base = Modifier.cadreAvatar(taille)
    // Liseré de la couleur du fond pour séparer les cases, hors modes Éga et rétro.
    val cadre = if (!P.ega && !P.retro) {
        // The border is 4 % of the tile but at least 1 dp. A 20 dp tile gets 1 dp, not 0.8 dp.
        base.border(maxOf(1.dp, taille * 0.04f), P.fond, formeRonde)
    } else {
        base
    }
    val photo = membre.photo
    if (photo != null) {
        ImageFichier(
            donnees = photo, taillePx = 128, modifier = cadre.background(P.surface)
                .then(if (grise) Modifier.alpha(0.7f) else Modifier),
            filtre = if (grise) filtreGris else null,
            pixels = if (P.retro) 32 else 0,
        )
        // Returning here keeps the initials box from drawing over the photo.
        return
    }
    val couleur = if (grise) GRIS_ABSENT else couleurHex(membre.couleur) ?: P.avatarDefaut
    Box(cadre.background(fondAvatar(couleur)), contentAlignment = Alignment.Center) {
        val ini = initialesMembre(membre.nom)
        if (ini != null) {
            Text(
                ini, color = Color.White, fontSize = (taille.value * 0.38f).sp,
                fontWeight = FontWeight.SemiBold, maxLines = 1,
            )
        } else {
            Icon(Icons.Default.Person, null, Modifier.size(taille * 0.5f), tint = Color.White)
        }
    }
}

/** Petit avatar d'auteur : photo, sinon première lettre ou chiffre du nom, sinon silhouette. */
@Composable
fun AvatarAuteur(nom: String, photo: String?, taille: Dp) {
    val cadre = Modifier.cadreAvatar(taille)
    if (photo != null) {
        ImageFichier(
            donnees = photo, taillePx = 128, modifier = cadre.background(P.surface),
            pixels = if (P.retro) 32 else 0,
        )
        return
    }
    Box(cadre.background(fondAvatar(P.avatarDefaut)), contentAlignment = Alignment.Center) {
        // Premier caractère lettre ou chiffre du nom, pas premier mot.
        val ini = nom.firstOrNull { it.isLetterOrDigit() }?.toString()?.uppercase()
        if (ini != null) {
            Text(ini, color = Color.White, fontSize = (taille.value * 0.42f).sp, fontWeight = FontWeight.SemiBold)
        } else {
            Icon(Icons.Default.Person, null, Modifier.size(taille * 0.6f), tint = Color.White)
        }
    }
}

// ---------- Formats de date ----------

private val heureFmt = DateTimeFormatter.ofPattern("HH:mm")
// Formats localisés explicitement selon la langue affichée, pas selon la locale par défaut.
private val F = Locale.CANADA_FRENCH
/**
 * `DateTimeFormatter` is immutable, so one instance is shared by every call.
 */
private val jourFmtFr = DateTimeFormatter.ofPattern("d MMM", F)
private val jourLongFmtFr = DateTimeFormatter.ofPattern("EEEE d MMMM", F)
private val jourFmtEn = DateTimeFormatter.ofPattern("MMM d", Locale.ENGLISH)
private val jourLongFmtEn = DateTimeFormatter.ofPattern("EEEE, MMMM d", Locale.ENGLISH)
private val jourAnFmtFr = DateTimeFormatter.ofPattern("d MMM yyyy", F)
private val jourLongAnFmtFr = DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", F)
private val jourAnFmtEn = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.ENGLISH)
private val jourLongAnFmtEn = DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.ENGLISH)

private fun jourFmt(d: LocalDate): DateTimeFormatter {
    // The year is shown only for dates outside the current year. That year is read from the system
    // zone, like the dates being formatted.
    if (d.year != LocalDate.now().year)
        return if (Langue.anglais) jourAnFmtEn else jourAnFmtFr
    return if (Langue.anglais) jourFmtEn else jourFmtFr
}
private fun jourLongFmt(d: LocalDate): DateTimeFormatter {
    if (d.year != LocalDate.now().year)
        return if (Langue.anglais) jourLongAnFmtEn else jourLongAnFmtFr
    return if (Langue.anglais) jourLongFmtEn else jourLongFmtFr
}

/** Heure courte du message, date si pas aujourd'hui. */
fun heureListe(ms: Long): String {
    // A zero or negative time counts as no message and shows nothing.
    if (ms <= 0L) return ""
    val t = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())
    // A time today shows only the hour, and any other day shows the date.
    return t.format(if (t.toLocalDate() == LocalDate.now()) heureFmt else jourFmt(t.toLocalDate()))
}

/** Heure seule d'un message. */
fun heure(ms: Long): String =
    Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).format(heureFmt)

/**
 * Jour long d'un instant : « Aujourd'hui », « Hier », sinon la date longue dans la langue
 * affichée (avec l'année si ce n'est pas l'année courante), première lettre en majuscule.
 */
fun jour(ms: Long): String {
    val d = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate()
    val aujourdhui = LocalDate.now()
    if (d == aujourdhui) return t("Aujourd'hui")
    if (d == aujourdhui.minusDays(1)) return t("Hier")
    val s = d.format(jourLongFmt(d))
    // French day names are lowercase, so "lundi 3 mars" becomes "Lundi 3 mars".
    return s.replaceFirstChar { it.uppercase() }
}

/**
 * This uses the same system zone as `jour`, so a day computed here matches the day label.
 */
fun jourDe(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate()
