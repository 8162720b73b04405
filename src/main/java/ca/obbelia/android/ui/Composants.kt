/*
 * Shared Compose pieces for settings cards, local images, avatars and emoji picking. Groupe stacks
 * rows such as ChoixRangee and Cellule inside a card. ChoixRangee draws its own divider above
 * itself unless it is marked premiere, so callers flag the first row of each group. ImageFichier
 * loads a file path off the main thread through decoder, which shrinks the image on its short side
 * and returns null on any failure; until a bitmap exists, only the caller's modifier is drawn.
 * placesMosaique gives fractional cell positions for multi-member avatars, and GrilleEmojis shows
 * the fixed EMOJIS list in a dialog that reports each tap to the caller.
 */
package ca.obbelia.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.LocalOffer
import androidx.compose.material.icons.outlined.Password
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.Report
import androidx.compose.material.icons.outlined.Unarchive
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import ca.obbelia.android.GroupeAuto
import ca.obbelia.android.t
import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Bloc de réglages : une carte qui empile ses rangées. */
@Composable
fun Groupe(contenu: @Composable ColumnScope.() -> Unit) {
    // The caller's rows run in this Column's ColumnScope, so they can use weight and alignment.
    Column(Modifier.fillMaxWidth().carte(16.dp), content = contenu)
}

/** Interrupteur aux couleurs du thème. */
@Composable
fun Interrupteur(oui: Boolean, changer: (Boolean) -> Unit) {
    // Both states set their thumb and track colours, and the unchecked state also sets a border
    // colour, so neither state takes the Material default colours.
    Switch(
        checked = oui, onCheckedChange = changer,
        colors = SwitchDefaults.colors(
            checkedThumbColor = P.surAccent, checkedTrackColor = P.accentPlein,
            uncheckedThumbColor = P.textePale, uncheckedTrackColor = P.champ, uncheckedBorderColor = P.traitFin,
        ),
    )
}

/**
 * Rangée de choix d'un [Groupe] : icône, titre, sous-titre. Un filet la sépare de la rangée du
 * dessus, sauf la `premiere`.
 */
@Composable
fun ChoixRangee(
    icone: ImageVector,
    titre: String,
    sous: String? = null,
    gras: Boolean = false,
    premiere: Boolean = false,
    onClick: () -> Unit,
) {
    // The 56dp inset is 16dp of row padding plus the 22dp icon plus the 18dp spacer, so the
    // divider starts under the title column rather than under the icon.
    if (!premiere) HorizontalDivider(Modifier.padding(start = 56.dp), color = P.filet)
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icone, null, Modifier.size(22.dp), tint = P.icone)
        Spacer(Modifier.width(18.dp))
        // weight(1f) gives the text column all the width left after the icon, so a long title
        // wraps instead of pushing the row wider.
        Column(Modifier.weight(1f)) {
            Text(titre, color = P.texteFort, fontSize = 15.sp, fontWeight = if (gras) FontWeight.Bold else FontWeight.Normal)
            // With a null subtitle, the row is only as tall as the title plus its vertical
            // padding.
            if (sous != null) Text(sous, color = P.textePale, fontSize = 13.sp)
        }
    }
}

/** Bouton principal : texte sur le dégradé d'accent. */
@Composable
fun BoutonAccent(texte: String, action: () -> Unit) {
    // Modifier order matters here: the background comes first, then clickable, then padding, so
    // the padded area inside the background also responds to taps; the 44dp minimum height keeps a
    // touch-sized target for short labels.
    Box(
        boutonEnvoi(Modifier.heightIn(min = 44.dp)).clickable(onClick = action).padding(horizontal = 22.dp, vertical = 11.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(texte, color = P.surAccent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
    }
}

/** Cellule simple d'un [Groupe] : icône et texte, pâles quand `muet`. */
@Composable
fun Cellule(icone: ImageVector, texte: String, muet: Boolean = false) {
    // One colour serves both the icon and the text, so muet dims both together.
    val couleur = if (muet) P.textePale else P.texte
    Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icone, null, Modifier.size(22.dp), tint = couleur)
        Spacer(Modifier.width(14.dp))
        Text(texte, color = couleur, fontSize = 15.sp)
    }
}

/**
 * Image d'un fichier local (chemin [donnees]), décodée hors du fil principal et réduite à
 * [taillePx] sur son petit côté. `pixels` > 0 la réduit à ce nombre de pixels, dessinés sans
 * lissage (l'aspect pixelisé des thèmes rétro). Tant que l'image n'est pas lue, ou si elle est
 * illisible, seul [modifier] est dessiné.
 */
@Composable
fun ImageFichier(
    donnees: String,
    modifier: Modifier = Modifier,
    taillePx: Int = 256,
    filtre: ColorFilter? = null,
    pixels: Int = 0,
) {
    // A positive pixels value replaces taillePx as the decode target; for example, pixels = 32
    // decodes to 32 px on the short side whatever taillePx is.
    val cible = if (pixels > 0) pixels else taillePx
    // produceState restarts the load whenever donnees or cible changes, and it starts at null, so
    // the empty box shows while a new file is read on the IO dispatcher.
    val image by produceState<ImageBitmap?>(null, donnees, cible) {
        value = withContext(Dispatchers.IO) { decoder(donnees, cible) }
    }
    // A local copy of the delegated state allows the null check to smart-cast it.
    val bitmap = image
    if (bitmap == null) {
        Box(modifier)
        return
    }
    // Crop fills the modifier's bounds; FilterQuality.None keeps hard pixel edges when a tiny
    // pixels-sized bitmap is stretched over a large area.
    Image(
        bitmap, null, modifier, contentScale = ContentScale.Crop, colorFilter = filtre,
        filterQuality = if (pixels > 0) FilterQuality.None else FilterQuality.Low,
    )
}

/**
 * Any exception, such as a missing file or bytes that aren't an image, becomes null, which
 * ImageFichier draws as the empty placeholder.
 */
private fun decoder(chemin: String, taillePx: Int): ImageBitmap? = runCatching {
    val brute = org.jetbrains.skia.Image.makeFromEncoded(File(chemin).readBytes()).toComposeImageBitmap()
    val cote = min(brute.width, brute.height)
    // Images whose short side already fits are returned as decoded, so this never upscales.
    if (cote <= taillePx) return@runCatching brute
    // Worked example: a 1000×2000 image with taillePx 256 gives cote 1000 and k 0.256, so the
    // result is 256×512.
    val k = taillePx.toFloat() / cote
    // max(1, …) keeps each side at least one pixel after rounding.
    val l = max(1, (brute.width * k).roundToInt())
    val h = max(1, (brute.height * k).roundToInt())
    // drawImageRect with only dstSize scales the whole source into the new l×h bitmap, using a
    // default Paint.
    ImageBitmap(l, h).also { Canvas(it).drawImageRect(brute, dstSize = IntSize(l, h), paint = Paint()) }
}.getOrNull()

/** Avatar d'un groupe automatique : son icône sur sa couleur. */
@Composable
fun AvatarGroupe(groupe: GroupeAuto, taille: Dp) {
    // Any group other than the four listed falls through to the campaign icon on grey.
    val (icone, couleur) = when (groupe) {
        GroupeAuto.CODES -> Icons.Outlined.Password to Color(0xFF3D7BE0)
        GroupeAuto.PROMOS -> Icons.Outlined.LocalOffer to Color(0xFFE8833A)
        GroupeAuto.RDV -> Icons.Outlined.Event to Color(0xFF8A5CD6)
        GroupeAuto.ARGENT -> Icons.Outlined.Payments to Color(0xFF2E9E5B)
        else -> Icons.Outlined.Campaign to Color(0xFF7A8591)
    }
    // The icon takes half the avatar's size, for example 20dp in a 40dp avatar.
    Box(Modifier.cadreAvatar(taille).background(fondAvatar(couleur)), contentAlignment = Alignment.Center) {
        Icon(icone, null, Modifier.size(taille * 0.5f), tint = Color.White)
    }
}

/** Places d'une mosaïque : `cote` = côté d'une case, `places` = coins haut-gauche (x, y), en fractions de l'avatar. */
class PlacesMosaique(val cote: Float, val places: List<Pair<Float, Float>>)

/** Disposition de [n] membres : 1 plein, 2 en diagonale, 3 en triangle, 4 et plus en carré de quatre. */
fun placesMosaique(n: Int): PlacesMosaique = when {
    /**
     * n of 0 or below is treated like 1: one cell covering the whole avatar.
     */
    n <= 1 -> PlacesMosaique(1f, listOf(0f to 0f))
    /**
     * Two cells of 0.62: the second starts at 0.38, so it ends exactly at 1.0, and the two overlap
     * on a 0.24 square.
     */
    n == 2 -> PlacesMosaique(0.62f, listOf(0f to 0f, 0.38f to 0.38f))
    /**
     * Three cells of 0.52: the top one at x 0.24 is centred, since (1 − 0.52) / 2 = 0.24, and the
     * bottom pair at 0.48 reach 0.48 + 0.52 = 1.0.
     */
    n == 3 -> PlacesMosaique(0.52f, listOf(0.24f to 0f, 0f to 0.48f, 0.48f to 0.48f))
    else -> PlacesMosaique(0.5f, listOf(0f to 0f, 0.5f to 0f, 0f to 0.5f, 0.5f to 0.5f))
}

/** Icônes des menus et des glissements. */
object Icones {
    /**
     * Each getter returns the icon's vector on every read; nothing is cached here.
     */
    val archive get() = Icons.Outlined.Archive
    val desarchiver get() = Icons.Outlined.Unarchive
    val spam get() = Icons.Outlined.Report
    val copier get() = Icons.Outlined.ContentCopy
    val images get() = Icons.Outlined.PhotoLibrary
    val photo get() = Icons.Outlined.PhotoCamera
    val video get() = Icons.Outlined.Videocam
    val fichier get() = Icons.Outlined.Description
}

/** Un emoji centré dans sa boîte, à [taille] sp. */
@Composable
fun EmojiCentre(emoji: String, taille: Float) {
    // The line height is 1.2× the font size, for example 31.2sp for 26sp; together with maxLines =
    // 1 this keeps the glyph from being clipped or wrapped in small boxes.
    Text(emoji, fontSize = taille.sp, lineHeight = (taille * 1.2f).sp, textAlign = TextAlign.Center, maxLines = 1)
}

/**
 * The string is split on single spaces, so each list item is one entry as written, and the list
 * order is the grid order.
 */
private val EMOJIS = ("😀 😃 😄 😁 😆 😅 🤣 😂 🙂 😉 😊 😇 🥰 😍 🤩 😘 😗 😚 😋 😛 😜 🤪 😝 🤑 🤗 🤭 🤫 🤔 " +
    "🤐 🤨 😐 😑 😶 😏 😒 🙄 😬 😌 😔 😪 🤤 😴 😷 🤒 🤕 🤢 🤮 🥵 🥶 🥴 😵 🤯 🤠 🥳 😎 🤓 🧐 😕 😟 🙁 " +
    "😮 😯 😲 😳 🥺 😦 😧 😨 😰 😥 😢 😭 😱 😖 😣 😞 😓 😩 😫 🥱 😤 😡 😠 🤬 😈 💀 💩 🤡 👻 👽 🤖 " +
    "😺 😸 😹 😻 🙈 🙉 🙊 💋 💌 💘 💝 💖 💗 💓 💞 💕 💔 🧡 💛 💚 💙 💜 🤎 🖤 🤍 💯 💢 💥 💫 💦 💨 " +
    "👋 🤚 ✋ 🖖 👌 🤏 ✌ 🤞 🤟 🤘 🤙 👈 👉 👆 👇 👍 👎 ✊ 👊 👏 🙌 👐 🤲 🙏 💪 👀 🐶 🐱 🦊 🐻 🐼 🐸 " +
    "🐵 🐔 🐧 🦄 🐝 🦋 🌸 🌹 🌻 🌈 ☀ 🌙 ⭐ 🔥 ✨ ⚡ ❄ 🍕 🍔 🍟 🍩 🍪 🎂 🍫 🍿 ☕ 🍺 🎉 🎁 🎈 ⚽ 🏀 🎮 🎵 🎶 📷 ✅ ❌ ❓ ❗")
    .split(" ")

/** Grille d'emojis dans un dialogue : un appui choisit, un appui dehors ferme. */
@Composable
fun GrilleEmojis(fermer: () -> Unit, choisir: (String) -> Unit) {
    // A tap outside the grid calls fermer; choosing an emoji only calls choisir, so the caller
    // decides whether a choice also closes the dialog.
    Dialog(onDismissRequest = fermer) {
        // Adaptive(44dp) fits as many 44dp columns as the width allows, and the 420dp height cap
        // makes the grid scroll inside the dialog.
        LazyVerticalGrid(
            GridCells.Adaptive(44.dp),
            Modifier.fillMaxWidth().heightIn(max = 420.dp).carte(20.dp, accent = P.menu).padding(8.dp),
        ) {
            items(EMOJIS) { e ->
                Box(Modifier.size(44.dp).clickable { choisir(e) }, contentAlignment = Alignment.Center) { EmojiCentre(e, 26f) }
            }
        }
    }
}

/** Ligne de conversation à la messagerie des années 2000 (aperçu rétro) : « Nom dit (heure) : » puis le texte. */
@Composable
fun LigneExemple(nom: String?, moi: Boolean, texte: String, taille: TextUnit, heure: String) {
    Column(Modifier.fillMaxWidth()) {
        // My own lines, and lines with no name, use the single-placeholder pattern; other lines
        // fill the name and then the time into the two-placeholder pattern returned by t.
        val tete = if (moi || nom == null) t("Moi (%s) :").format(heure) else t("%s dit (%s) :").format(nom, heure)
        // The header is 80% of the message size, coloured as mine or as someone else's.
        Text(tete, color = if (moi) P.accent else P.textePale, fontSize = taille * 0.8f)
        Text(texte, color = P.texteFort, fontSize = taille, modifier = Modifier.padding(start = 10.dp))
    }
}

/** Miniature rétro d'une ligne : une tête courte et un trait de texte. */
@Composable
fun LigneMiniature(moi: Boolean) {
    // The header bar is 16×3dp; the text bar is 30dp for my lines and 38dp for others, so the two
    // speakers differ in the miniature.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Box(Modifier.size(16.dp, 3.dp).background(if (moi) P.accent else P.textePale))
        Box(Modifier.padding(start = 4.dp).size(if (moi) 30.dp else 38.dp, 4.dp).background(P.traitFin))
    }
}

/** Sous-titre d'un panneau, avec un filet au-dessus quand `trait`. */
@Composable
fun SousTitrePanneau(texte: String, trait: Boolean = false) {
    Column(Modifier.fillMaxWidth()) {
        // The divider is drawn only when trait is set, above the padded title.
        if (trait) HorizontalDivider(color = P.filet)
        Text(
            texte, Modifier.padding(start = 16.dp, top = 14.dp, bottom = 4.dp),
            color = P.textePale, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        )
    }
}

/** Titre de section à la Snapchat : gras, encre. */
@Composable
fun TitreSectionSnap(texte: String) {
    Text(
        texte, Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 18.dp, bottom = 6.dp),
        color = P.texteFort, fontSize = 17.sp, fontWeight = FontWeight.Bold,
    )
}

/** Tuile ronde « + » de [taille]. */
@Composable
fun TuilePlus(taille: Dp) {
    // A corner radius of half the tile's size makes it a circle; the plus icon fills 60% of it.
    Box(Modifier.size(taille).boutonTheme(taille / 2), contentAlignment = Alignment.Center) {
        Icon(IconesSnap.plus, null, Modifier.size(taille * 0.6f), tint = P.icone)
    }
}
