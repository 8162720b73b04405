/*
 * Defines a fixed list of colour moods for conversations, derives each mood's bubble and
 * background colours, and paints a mood's background behind any composable. FeuilleMood is a
 * bottom sheet where the user picks a mood and a quick emoji. It seeds local state from Marques,
 * and the mood cards, the emoji row and the emoji picker change only that state. Apercu and
 * CarteMood redraw from it on each change, using the same background and bubble helpers. Only the
 * Apply action (or a second tap on the active card) writes the choices back through Marques and
 * closes the sheet. When P.ega is true, moods are skipped everywhere and only the quick emoji can
 * be set.
 */
package ca.obbelia.android.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.obbelia.android.Langue
import ca.obbelia.android.Marques
import ca.obbelia.android.t

/**
 * The list order is the grid order after the default entry. The six hex values of each entry map
 * by position to envoye1, envoye2, texteEnvoye, t1, t2 and t3. moodDe uses firstOrNull on the id,
 * so ids must stay unique or later duplicates are unreachable.
 */
val MOODS = listOf(
    Mood("rose_bebe", "Rose bébé", "Baby pink", 0xFFB8D2, 0xF7A1C6, 0x4A1130, 0xFF9EC4, 0xFFC4DC, 0xE9A8FF),
    Mood("amour", "Amour", "Love", 0xE11D48, 0xBE123C, 0xFFFFFF, 0xFF3B5C, 0xFF7A8A, 0xB0174F),
    Mood("bleu_bebe", "Bleu bébé", "Baby blue", 0xAEDCFF, 0x8EC5FF, 0x0D2A4A, 0x8ECBFF, 0xBDE3FF, 0xA9B6FF),
    Mood("vert_pomme", "Vert pomme", "Apple green", 0x9BE15D, 0x6FD14A, 0x123508, 0x9BE15D, 0xC6F27A, 0x4FD18B),
    Mood("lavande", "Lavande", "Lavender", 0x7C5CF0, 0x6544DC, 0xFFFFFF, 0xB69CFF, 0xD4C2FF, 0x8FA8FF),
    Mood("peche", "Pêche", "Peach", 0xFFBF98, 0xFFA07E, 0x4A1D08, 0xFFB38A, 0xFFD3B0, 0xFF9AA2),
    Mood("menthe", "Menthe", "Mint", 0x0C8470, 0x0B7A76, 0xFFFFFF, 0x6EE7C5, 0xA7F3D0, 0x5CCFE6),
    Mood("soleil", "Soleil", "Sunshine", 0xFFD84A, 0xFFB92E, 0x3D2A00, 0xFFD93D, 0xFFE98A, 0xFFA94D),
    Mood("ocean", "Océan", "Ocean", 0x0A78B8, 0x0B5AA0, 0xFFFFFF, 0x1FB6FF, 0x3AD1C6, 0x2A5BD7),
    Mood("aurore", "Aurore", "Aurora", 0x7C3AED, 0xC0267A, 0xFFFFFF, 0xA78BFA, 0xF472B6, 0x60A5FA),
    Mood("nuit", "Nuit étoilée", "Starry night", 0x3346C8, 0x5233B8, 0xFFFFFF, 0x3949AB, 0x5E35B1, 0x1E88E5),
    Mood("coucher", "Coucher de soleil", "Sunset", 0xCC3F0C, 0xBE2A5A, 0xFFFFFF, 0xFF8A3D, 0xFF5E7E, 0x8B5CF6)
)

/**
 * Un mood de conversation. `envoye1`/`envoye2` = dégradé de la bulle envoyée, `texteEnvoye` = son
 * texte, `t1`..`t3` = les trois taches du fond (0xRRGGBB).
 */
class Mood(
    val id: String, private val nomFr: String, private val nomEn: String,
    envoye1: Long, envoye2: Long, texteEnvoye: Long, val t1: Long, val t2: Long, val t3: Long,
) {
    // This is a getter, so it is re-read on every access and follows a change of Langue.anglais
    // without rebuilding the Mood.
    val nom: String get() = if (Langue.anglais) nomEn else nomFr
    // The sent-bubble brush is built once at construction, and couleur forces both stops to full
    // opacity.
    val envoye: Brush = Brush.verticalGradient(listOf(couleur(envoye1), couleur(envoye2)))
    val texteEnvoye: Color = couleur(texteEnvoye)

    /** Haut et bas du dégradé de fond : les taches pâlies (clair) ou assombries. */
    fun haut(clair: Boolean): Color = if (clair) mix(t1, 0xFFFFFF, 0.6f) else mix(t1, 0x0B0B12, 0.72f)
    // In light mode bas pales t2, but in dark mode it darkens t3, so the bottom hue changes with
    // the theme. Worked example for haut(true) on rose_bebe (t1 0xFF9EC4): green 0x9E = 158
    // becomes 158 + (255 − 158) × 0.6 = 216.2, then / 255 ≈ 0.848.
    fun bas(clair: Boolean): Color = if (clair) mix(t2, 0xFFFFFF, 0.68f) else mix(t3, 0x0B0B12, 0.8f)

    /** Bulle reçue : verre blanc (clair) ou sombre, et son texte. */
    fun recue(clair: Boolean): Color = if (clair) Color.White.copy(alpha = 0.82f) else Color(0xCC1C1C22)
    // The received-bubble colours ignore the mood's hues, and only clair chooses between the two
    // fixed values.
    fun texteRecu(clair: Boolean): Color = if (clair) Color(0xFF16191C) else Color.White
}

/** Une tache radiale du fond : couleur 0xRRGGBB, opacité, centre en fractions (x, y). */
data class Tache(val couleur: Long, val opacite: Float, val x: Float, val y: Float)

/** 0xRRGGBB -> couleur opaque. */
fun couleur(rvb: Long): Color = Color(rvb or 0xFF000000)

/**
 * The default is null, which readers would treat like having no mood. Because it is static, a
 * change in the provided value recomposes the whole provided subtree.
 */
val LocalMood = staticCompositionLocalOf<Mood?> { null }

/**
 * These are the fixed quick-emoji choices shown as pastilles, in this order. RangeeEmojiRapide
 * appends a current emoji that is not in this list.
 */
val EMOJIS_RAPIDES = listOf(
    "👍", "❤️", "😂", "😍", "🥰", "🔥", "🎉", "😘",
    "🤗", "👋", "🌹", "✨", "🙏", "😎", "💯", "😊"
)

/**
 * Returns null, meaning the default look, for a null id, for an id that matches no entry in MOODS,
 * or whenever P.ega is true, even if an id is set.
 */
fun moodDe(id: String?): Mood? = if (id == null || P.ega) null else MOODS.firstOrNull { it.id == id }
/**
 * Resolves the Mood for a conversation from the id that Marques.mood returns for it.
 */
fun moodDeConv(conv: String): Mood? = moodDe(Marques.mood(conv))

/**
 * Extracts the 8-bit channel at bit offset i (16 red, 8 green, 0 blue) as a float from 0 to 255.
 */
private fun mixCanal(l: Long, i: Int) = ((l shr i) and 0xFF).toFloat()
/**
 * Linear interpolation of one channel from a toward l2 by f, scaled to 0..1 for the float Color
 * constructor. f = 0 gives a's channel and f = 1 gives l2's channel.
 */
private fun mixM(l: Long, l2: Long, f: Float, i: Int): Float =
    (mixCanal(l, i) + (mixCanal(l2, i) - mixCanal(l, i)) * f) / 255f

/**
 * Blends two 0xRRGGBB values per channel, and the result is opaque because the alpha defaults to
 * 1. t is meant to stay in 0..1.
 */
fun mix(a: Long, b: Long, t: Float): Color =
    Color(mixM(a, b, t, 16), mixM(a, b, t, 8), mixM(a, b, t, 0))

// Le fond du mood, dessiné derrière le contenu.
fun Modifier.fondMood(m: Mood, clair: Boolean, gauche: Dp = 0.dp): Modifier {
    // RETRO : pas de dégradé ni de taches — une nappe discrète.
    if (P.retro) return fondMoodDiscret(m, gauche)
    // clipToBounds is needed because each spot's radius is 0.75 of the width and its centre sits
    // near an edge, so the circles would otherwise paint outside the composable.
    return this.clipToBounds().drawBehind {
        // g is the left inset in pixels, clamped to the width so that largeur is never negative.
        // Example: a 1000 px width with a 100 px inset gives largeur 900 and rayon 675.
        val g = gauche.toPx().coerceIn(0f, size.width)
        val largeur = size.width - g
        // Dégradé vertical entre les deux couleurs du mood.
        val fond = Brush.verticalGradient(listOf(m.haut(clair), m.bas(clair)))
        // Only the area right of g is painted, so the left strip of width g keeps whatever lies
        // beneath.
        drawRect(fond, topLeft = Offset(g, 0f),
            size = Size(largeur, size.height))
        // Trois taches radiales (rayon 0,75× la largeur).
        val rayon = largeur * 0.75f
        // Spot centres are fractions of the painted area: t1 top-left, t2 right of middle, t3 near
        // the bottom. Dark mode lowers each spot's opacity.
        val taches = listOf(
            Tache(m.t1, if (clair) 0.62f else 0.55f, 0.15f, 0.2f),
            Tache(m.t2, if (clair) 0.55f else 0.45f, 0.85f, 0.55f),
            Tache(m.t3, if (clair) 0.5f else 0.42f, 0.35f, 0.92f),
        )
        // The destructuring relies on Tache's property order: couleur, opacite, x, y.
        for ((couleurTache, opacite, xf, yf) in taches) {
            // x is measured inside the area right of g, and y over the full height. Example: g
            // 100, largeur 900 and xf 0.85 give x = 865 px.
            val centre = Offset(g + largeur * xf, size.height * yf)
            // Each spot fades from its opacity at the centre, to 45% of that at 0.55 of the
            // radius, to transparent at the rim, so it has no hard edge. The spots are drawn in
            // list order, so t3 lies over t2, which lies over t1.
            drawCircle(
                Brush.radialGradient(
                    0f to couleur(couleurTache).copy(alpha = opacite),
                    0.55f to couleur(couleurTache).copy(alpha = opacite * 0.45f),
                    1f to couleur(couleurTache).copy(alpha = 0f),
                    center = centre, radius = rayon),
                radius = rayon, center = centre
            )
        }
    }
}

// RETRO : le mood éteint et DISCRET — un voile des deux teintes du mood mêlées
// de blanc. Repli de `fondMood` en rétro.
private fun Modifier.fondMoodDiscret(m: Mood, gauche: Dp): Modifier = this.drawBehind {
    // Fraction de BLANC du voile (1 = invisible, 0 = l'aplat d'origine) :
    // rétro (0,82) très éteint, rétro live (0,76) un peu plus léger.
    val f = if (P.live) 0.76f else 0.82f
    // Uses the same inset clamp as fondMood. No clip is needed here because the rectangle stays
    // inside the bounds.
    val g = gauche.toPx().coerceIn(0f, size.width)
    // The bottom stop takes 0.07 more white than the top one, giving 0.82 → 0.89, or 0.76 → 0.83
    // when P.live is true. t3 is not used in this veil.
    val voile = Brush.verticalGradient(
        listOf(mix(m.t1, 0xFFFFFF, f), mix(m.t2, 0xFFFFFF, f + 0.07f)))
    drawRect(voile, Offset(g, 0f),
        Size(size.width - g, size.height))
}

// La feuille de mood d'une conversation : mood + emoji rapide, avec un aperçu.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeuilleMood(conv: String, nom: String, fermer: () -> Unit) {
    // Local working copies of the conversation's mood id and emoji, read once from Marques and
    // kept across recompositions. remember has no key, so a new conv value does not reseed them
    // while the sheet stays composed.
    val mood = remember { mutableStateOf(Marques.mood(conv)) }
    val emoji = remember { mutableStateOf(Marques.emojiRapide(conv)) }
    // When true, the GrilleEmojis picker is composed. Its first callback closes it, and its second
    // stores the picked emoji and then closes it.
    val picker = remember { mutableStateOf(false) }
    // Read once per composition. It removes the mood grid and stops appliquer from writing a mood.
    val ega = P.ega
    // Complètement ouverte.
    val feuille = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    if (picker.value) {
        GrilleEmojis({ picker.value = false }, { e ->
            emoji.value = e
            picker.value = false
        })
    }
    // This is the only place that writes back. The mood is skipped when ega is true, so an
    // existing mood is left as is, while the emoji is written in every case before fermer runs.
    fun appliquer() {
        if (!ega) Marques.choisirMood(conv, mood.value)
        Marques.choisirEmojiRapide(conv, emoji.value)
        fermer()
    }
    // Dismissing the sheet calls fermer directly, without appliquer, so unapplied choices are
    // dropped.
    ModalBottomSheet(onDismissRequest = fermer, sheetState = feuille, containerColor = P.menu) {
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding().verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp).padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // En-tête : titre + Appliquer.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    // The title switches with ega because, in that mode, the sheet only sets the
                    // quick emoji.
                    Text(t(if (ega) "Emoji rapide" else "Mood"), color = P.texteFort,
                        fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    // The conversation-name subtitle is omitted when nom is empty and is cut to
                    // one line.
                    if (nom.isNotEmpty()) Text(nom, color = P.textePale, fontSize = 13.sp,
                        overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
                Box(
                    boutonEnvoi(Modifier).clickable { appliquer() }
                        .padding(horizontal = 18.dp, vertical = 9.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(t("Appliquer"), color = P.surAccent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            // L'aperçu de la conversation maquetté avec le réglage.
            Apercu(mood = moodDe(mood.value), emoji = emoji.value)
            // Grille des moods, trois par rangée. Un mood déjà choisi s'applique
            // d'un second appui. En ÉGA, pas de grille de moods.
            val items: List<Mood?> = if (ega) emptyList() else listOf<Mood?>(null) + MOODS
            // A null entry (the default look) comes first, then the 12 moods, giving 13 items.
            // chunked(3) yields rows of 3, 3, 3, 3 and 1.
            items.chunked(3).forEach { rangee ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    rangee.forEach { m ->
                        val actif = m?.id == mood.value
                        CarteMood(m, actif, Modifier.weight(1f)) {
                            // Tapping the active card applies and closes the sheet, and tapping
                            // any other card only selects it. For the default card, null == null
                            // counts as active.
                            if (m?.id == mood.value) appliquer() else mood.value = m?.id
                        }
                    }
                    // Weighted spacers fill the missing slots so a short last row keeps the same
                    // card width. Example: the 1-card row gets 2 spacers.
                    repeat(3 - rangee.size) { Spacer(Modifier.weight(1f)) }
                }
            }
            // Emoji rapide : pastilles + sélecteur.
            RangeeEmojiRapide(emoji.value, { emoji.value = it }, { picker.value = true })
        }
    }
}

/**
 * Shows the quick-emoji title, a hint, and a wrapping row of pastilles: "none" (which calls
 * choisir(null)), each listed emoji, and "…" (which calls autre).
 */
@Composable
private fun RangeeEmojiRapide(courant: String?, choisir: (String?) -> Unit, autre: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(t("Emoji rapide"), color = P.texteFort, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text(
            t("Un bouton à droite de la zone d'écriture l'envoie d'un appui quand le champ est vide."),
            color = P.textePale, fontSize = 13.sp
        )
        // A current emoji outside the fixed set is appended once, so an emoji chosen in the picker
        // still shows as selected. The !in check prevents a duplicate pastille.
        val liste = if (courant != null && courant !in EMOJIS_RAPIDES) EMOJIS_RAPIDES + courant else EMOJIS_RAPIDES
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // « Aucun » : le bouton d'envoi reste à droite de la saisie.
            Pastille(courant == null, { choisir(null) }) {
                Icon(
                    Icons.AutoMirrored.Filled.Send,
                    null, Modifier.size(17.dp), tint = P.texteFort
                )
            }
            // A pastille is marked active when its emoji equals courant, so at most one of these
            // is highlighted.
            for (e in liste) Pastille(courant == e, { choisir(e) }) { EmojiCentre(e, 24f) }
            // The "…" pastille is never active and only opens the picker through autre.
            Pastille(false, autre) { Text("…", color = P.texteFort, fontSize = 14.sp) }
        }
    }
}

/**
 * Shared round chip whose ring colour animates between the accent colour and transparent. When
 * P.sec is true the change snaps instead of springing, and the active state also fills the
 * background.
 */
@Composable
private fun Pastille(actif: Boolean, clic: () -> Unit, contenu: @Composable () -> Unit) {
    val bord by animateColorAsState(
        if (actif) P.accent else Color.Transparent,
        animationSpec = if (P.sec) snap() else spring(),
        label = "bord-emoji"
    )
    // The 2 dp border is drawn even when inactive (transparent), so the chip's size does not shift
    // on selection. widthIn lets wider content grow past 44 dp.
    Box(
        Modifier.height(44.dp).widthIn(min = 44.dp).clip(formeRonde)
            .then(if (actif) Modifier.background(P.surface) else Modifier)
            .border(2.dp, bord, formeRonde)
            .clickable(onClickLabel = null, onClick = clic)
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center
    ) { contenu() }
}

// La barre de saisie factice (le « + » avant, l'emoji rapide ou l'envoi après),
// partagée par l'aperçu. `emojiRapide == null` montre le bouton d'envoi (à droite).
@Composable
private fun MiniSaisie(emojiRapide: String?) {
    // Two fixed 36 dp buttons frame a placeholder field, which takes all remaining width through
    // its weight.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(
            boutonTheme(Modifier.size(36.dp), 18.dp),
            contentAlignment = Alignment.Center
        ) { Icon(Icons.Filled.Add, null, Modifier.size(18.dp), tint = P.texteFort) }
        Spacer(Modifier.width(6.dp))
        Box(
            Modifier.weight(1f).height(36.dp).carte(r = 18.dp).padding(horizontal = 12.dp),
            contentAlignment = Alignment.CenterStart
        ) { Text("Message", color = P.textePale, fontSize = 14.sp) }
        Spacer(Modifier.width(6.dp))
        // A non-null emoji replaces the send button. The P.retro branch swaps the accent carte for
        // boutonTheme.
        if (emojiRapide != null) {
            Box(
                if (P.retro) boutonTheme(Modifier.size(36.dp), 18.dp)
                else Modifier.size(36.dp).carte(r = 18.dp, accent = P.accent),
                contentAlignment = Alignment.Center
            ) { EmojiCentre(emojiRapide, 19f) }
        } else {
            Box(
                boutonEnvoi(Modifier.size(36.dp)),
                contentAlignment = Alignment.Center
            ) { Icon(Icons.AutoMirrored.Filled.Send, null, Modifier.size(17.dp), tint = P.surAccent) }
        }
    }
}

// L'aperçu : une conversation maquettée selon le réglage — un mini fil (fond du
// mood, bulles, saisie). `emoji` = l'emoji rapide réglé (le bouton à droite de
// la saisie).
@Composable
private fun Apercu(mood: Mood?, emoji: String?) {
    // clair and r are read once and reused by every branch below.
    val clair = P.clair
    val r = forme(22.dp)
    // L'ÉGA n'a pas de mood : juste la saisie, l'emoji rapide reste réglable.
    if (P.ega) {
        // With P.ega true there is no mood to preview, so only the input bar is framed.
        Box(
            Modifier.fillMaxWidth().border(1.dp, P.traitFin, r)
                .padding(12.dp),
            contentAlignment = Alignment.TopStart
        ) { MiniSaisie(emojiRapide = emoji) }
        // The early return skips the bubble thread entirely.
        return
    }
    // The fixed 246 dp height bounds the column, which lets the weighted spacer in the retro
    // branch push the input bar to the bottom. clip comes before the background so the corners are
    // rounded.
    var carte = Modifier.fillMaxWidth().height(246.dp).clip(r)
    // Without a mood, the background is P.fond in light, non-retro mode and P.fil otherwise, the
    // same rule CarteMood uses.
    carte = if (mood != null) carte.fondMood(mood, clair)
        else carte.background(if (clair && !P.retro) P.fond else P.fil)
    // The border is chosen in order: P.sirene uses relief, then P.live uses P.bordCarte, and
    // otherwise the colour depends on clair.
    carte = if (P.sirene) carte.relief(true)
        else if (P.live) carte.border(1.dp, P.bordCarte, r)
        else carte.border(1.dp, if (clair) Color.White.copy(alpha = 0.7f) else P.traitFin, r)
    Box(carte.padding(14.dp), contentAlignment = Alignment.TopStart) {
        // Retro shows LigneExemple rows with the input bar pushed to the bottom. Otherwise there
        // are three bubbles, and the input bar follows a fixed 4 dp gap.
        if (P.retro) {
            // RETRO : des lignes d'exemple, la saisie retombe en bas.
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                LigneExemple("Camille", false, t("Tu viens au chalet vendredi ?"), 15.sp, "19:24")
                LigneExemple(null, true, t("Oui ! J'apporte les guimauves 🔥"), 15.sp, "19:25")
                LigneExemple("Camille", false, t("Parfait, on t'attend !"), 15.sp, "19:26")
                Spacer(Modifier.weight(1f))
                MiniSaisie(emojiRapide = emoji)
            }
        } else {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                BulleExemple(t("Tu viens au chalet vendredi ?"), d = false, mood = mood, 15.sp)
                BulleExemple(t("Oui ! J'apporte les guimauves 🔥"), d = true, mood = mood, 15.sp)
                BulleExemple(t("Parfait, on t'attend !"), d = false, mood = mood, 15.sp)
                Spacer(Modifier.height(4.dp))
                MiniSaisie(emojiRapide = emoji)
            }
        }
    }
}

// Une bulle d'aperçu ; `miniature` n'en garde qu'une barre sans texte.
@Composable
private fun BulleExemple(texte: String, d: Boolean, mood: Mood?, taille: TextUnit, miniature: Boolean = false) {
    // Serves both the full preview bubbles and the card miniatures, which call it with empty text.
    val clair = P.clair
    // RETRO : la miniature devient une ligne.
    if (P.retro && miniature) {
        // In retro mode a miniature becomes a LigneMiniature and nothing else is drawn.
        LigneMiniature(d)
        return
    }
    // Miniature : coins réduits.
    val coupLong = if (miniature) 7.dp else 18.dp
    val coupBas = if (miniature) 2.dp else 4.dp
    // The small corner goes in the fourth slot for sent bubbles and the third for received ones,
    // so the tail sits on a different corner for each side.
    val r = if (d) formeBulle(coupLong, coupLong, coupBas, coupLong) else formeBulle(coupLong, coupLong, coupLong, coupBas)
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (d) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The width is capped at 60 dp for miniatures and 240 dp otherwise, and the clip comes
        // before the background so the fill takes the bubble shape.
        var bulle = Modifier.widthIn(max = if (miniature) 60.dp else 240.dp)
            .clip(r)
        // Sent bubbles use the mood's gradient or P.degrade, and received bubbles use
        // mood.recue(clair) or P.surface.
        bulle = if (d) {
            if (mood != null) bulle.background(mood.envoye)
            else bulle.background(P.degrade)
        } else if (mood != null) bulle.background(mood.recue(clair))
        else bulle.background(P.surface)
        // Clair : la bulle reçue est bordée quand le thème a un bord de bulle.
        if (!d && clair && P.bordBulle.alpha > 0f) bulle = bulle.border(1.dp, P.bordBulle, r)
        // Miniatures get zero padding so the fixed width and height set next give the exact bar
        // size.
        bulle = bulle.padding(
            horizontal = if (miniature) 0.dp else 12.dp,
            vertical = if (miniature) 0.dp else 7.dp
        )
        // La miniature : une barre de taille fixe, sans texte.
        if (miniature) bulle = bulle.width(if (d) 34.dp else 42.dp).height(11.dp)
        Box(bulle, contentAlignment = Alignment.TopStart) {
            if (!miniature) {
                // Without a mood, the text falls back to P.surAccent for sent bubbles and
                // P.texteFort for received ones.
                val fort = if (d) mood?.texteEnvoye ?: P.surAccent
                    else mood?.texteRecu(clair) ?: P.texteFort
                Text(texte, color = fort, fontSize = taille)
            }
        }
    }
}

/**
 * One selectable grid card: a miniature of the mood's background with two bubble bars, a check
 * badge when active, and the mood's name or the default label.
 */
@Composable
private fun CarteMood(mood: Mood?, actif: Boolean, modifier: Modifier, clic: () -> Unit) {
    val clair = P.clair
    val r = forme(18.dp)
    // Uses the same snap-or-spring ring animation as Pastille.
    val bord by animateColorAsState(
        if (actif) P.accent else Color.Transparent,
        animationSpec = if (P.sec) snap() else spring(),
        label = "bord-mood"
    )
    // clickable comes after clip, so the touch feedback follows the 20 dp rounded shape.
    Column(
        modifier.clip(forme(20.dp)).clickable(onClick = clic).padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // La miniature : le fond du mood derrière deux bulles, le liseré
        // d'accent au contour.
        var vignette = Modifier.fillMaxWidth().aspectRatio(0.82f)
            .border(2.5.dp, bord, r).padding(4.dp).clip(forme(14.dp))
        // Without a mood, the card uses the same background rule as Apercu.
        vignette = if (mood != null) vignette.fondMood(mood, clair)
            else vignette.background(if (clair && !P.retro) P.fond else P.fil)
        // A thin outline is added for the default card and in retro mode, while mood cards outside
        // retro have no outline.
        vignette = if (mood != null && !P.retro) vignette
            else vignette.border(1.dp, P.traitFin, forme(14.dp))
        // This inner padding keeps the bubble bars and the check badge off the miniature's edges.
        vignette = vignette.padding(horizontal = 8.dp, vertical = 10.dp)
        Box(vignette, contentAlignment = Alignment.TopStart) {
            // The two bars sit at the bottom of the card. Their empty text and 1.sp size do not
            // matter, because miniatures draw no text.
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
                BulleExemple("", false, mood, 1.sp, miniature = true)
                BulleExemple("", true, mood, 1.sp, miniature = true)
            }
            // The check badge is drawn only on the active card, in its top-right corner.
            if (actif) Box(
                Modifier.align(Alignment.TopEnd).size(20.dp).clip(CircleShape).background(P.accent),
                contentAlignment = Alignment.Center
            ) { Icon(Icons.Filled.Check, null, Modifier.size(13.dp), tint = Color.White) }
        }
        // The default entry shows t("Par défaut") in place of a mood name, and the active card's
        // label is bold.
        Text(
            mood?.nom ?: t("Par défaut"),
            modifier = Modifier.padding(start = 0.dp, top = 6.dp, end = 0.dp, bottom = 2.dp),
            color = if (actif) P.texteFort else P.texte,
            fontSize = 12.5.sp,
            fontWeight = if (actif) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
