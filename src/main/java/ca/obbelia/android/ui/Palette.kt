package ca.obbelia.android.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.platform.Font
import ca.obbelia.android.R
import ca.obbelia.android.t

/** Couleurs Snapchat : le jaune des boutons, le gris d'un bouton éteint, l'encre du texte. */
val JAUNE_SNAP = Color(0xFFFFFC00)
val GRIS_SNAP = Color(0xFFE3E3E6)
val ENCRE_SNAP = Color(0xFF1A1A1A)

/** La palette du thème courant, lue par tous les écrans. */
val P: Palette get() = Apparence.palette

/**
 * Les couleurs et réglages d'un thème. `degrade` peint la bulle envoyée et les boutons d'envoi ;
 * les drapeaux disent quel thème dessine (`retro` = Live et Sirène, `sec` = sans animation
 * élastique).
 */
data class Palette(
    val accent: Color,
    val accentPlein: Color = accent,
    val surAccent: Color = Color.White,
    val texte: Color,
    val texteFort: Color,
    val textePale: Color,
    val fond: Color,
    val fil: Color = fond,
    val ecran: Color = fond,
    val surface: Color,
    val menu: Color,
    val menuTexte: Color = texteFort,
    val champ: Color = surface,
    val choisi: Color,
    val traitFin: Color,
    val filet: Color = traitFin,
    val icone: Color = texteFort,
    val succes: Color = Color(0xFF2EB872),
    val danger: Color = Color(0xFFE5383B),
    val averti: Color = Color(0xFFF2A516),
    val risque: Color = danger,
    val avatarDefaut: Color,
    val degrade: Brush = SolidColor(accentPlein),
    val bordBulle: Color = Color.Transparent,
    val bordCarte: Color = traitFin,
    val clair: Boolean,
    val ega: Boolean = false,
    val retro: Boolean = false,
    val live: Boolean = false,
    val sirene: Boolean = false,
    val sec: Boolean = ega || retro,
) {
    /** La police du thème : celle du PC IBM en ÉGA, sinon celle du système (null). */
    val police: FontFamily? get() = if (ega) policeEga() else null
}

/** Les thèmes, avec leur id enregistré, leur nom et leur description affichés. */
enum class Theme(val id: String, private val nomFr: String, private val descriptionFr: String?) {
    SNAP("snap", "Blanche", "Aplats gris et fil noir, bulles plates."),
    SOMBRE("sombre", "Sombre", null),
    EGA("ega", "EGA", "Seize couleurs et police IBM, comme un PC de 1984."),
    LIVE("live", "Live", "Bleu ciel brillant, photos au cadre vert, comme une messagerie des années 2000."),
    SIRENE("sirene", "Sirène", "Gris de Windows 2000, barre de titre verte, coins carrés."),
    VERRE("verre", "Verre", "Verre clair sur halos pastel.");

    val nom: String get() = t(nomFr)
    val description: String? get() = descriptionFr?.let { t(it) }
}

/** Teinte du thème Verre : `halo` = le pastel du fond, `couleur` = l'accent (lisible sous du blanc). */
class Teinte(val id: String, private val nomFr: String, val halo: Long, val couleur: Long) {
    val nom: String get() = t(nomFr)
}

val TEINTES = listOf(
    Teinte("lavande", "Lavande", 0xC9B8FF, 0x6A4BD8),
    Teinte("rose", "Rose", 0xFFC2D9, 0xC7306A),
    Teinte("peche", "Pêche", 0xFFD3B5, 0xB8531F),
    Teinte("citron", "Citron", 0xFFF1A0, 0x7A6500),
    Teinte("menthe", "Menthe", 0xB5EFD9, 0x0F7A5E),
    Teinte("ciel", "Ciel", 0xBFE3FF, 0x1F6FB8),
    Teinte("lilas", "Lilas", 0xE4C8F5, 0x8A3BB5),
    Teinte("corail", "Corail", 0xFFC1B3, 0xC2412C),
)

fun snapPalette() = Palette(
    accent = Color(0xFF0A8AD6), texte = Color(0xFF3A3D41), texteFort = Color(0xFF16191C),
    textePale = Color(0xFF80868D), fond = Color.White, surface = Color(0xFFF2F3F5), menu = Color.White, icone = ENCRE_SNAP,
    champ = Color(0xFFF0F1F3), choisi = Color(0xFFE6E8EB), traitFin = Color(0xFFDCDFE3),
    filet = Color(0xFFECEDEF), danger = Color(0xFFF23C57), avatarDefaut = Color(0xFFA0A6AE),
    bordBulle = Color(0xFFE1E3E6), clair = true,
)

fun sombre() = Palette(
    accent = Color(0xFF4DA3FF), accentPlein = Color(0xFF0A6CDB), texte = Color(0xFFD4D4D8),
    texteFort = Color.White, textePale = Color(0xFF8E8E96), fond = Color(0xFF161618), fil = Color.Black,
    surface = Color(0xFF2A2A2E), menu = Color(0xFF202023), champ = Color(0xFF2A2A2E), choisi = Color(0xFF38383D),
    traitFin = Color(0xFF3A3A3F), filet = Color(0xFF2C2C30), icone = Color(0xFFE5E5EA),
    succes = Color(0xFF30C860), danger = Color(0xFFFF5A4F), averti = Color(0xFFFFD60A),
    risque = Color(0xFFFF7A70), avatarDefaut = Color(0xFF636368), clair = false,
)

/** Les seize couleurs de la carte ÉGA, dans l'ordre de ses index 0 à 15. */
private val EGA16 = listOf(
    0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xAA5500, 0xAAAAAA,
    0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF,
).map { Color(0xFF000000 or it.toLong()) }

fun egaPalette(): Palette {
    val e = EGA16
    return Palette(
        accent = e[11], accentPlein = e[3], surAccent = e[0], texte = e[7], texteFort = e[15],
        textePale = e[3], fond = e[0], surface = e[1], menu = e[1], menuTexte = e[14], champ = e[8],
        choisi = e[1], traitFin = e[7], filet = e[8], icone = e[11], succes = e[10], danger = e[12],
        averti = e[14], risque = e[13], avatarDefaut = e[5], bordBulle = e[15], bordCarte = e[15],
        clair = false, ega = true,
    )
}

fun livePalette() = Palette(
    accent = Color(0xFF1C7FD6), accentPlein = Color(0xFF2A8FE6), texte = Color(0xFF1E2A38),
    texteFort = Color.Black, textePale = Color(0xFF55708E), fond = Color(0xFFE6F2FC), fil = Color.White,
    ecran = Color(0xFFDCECF9), surface = Color.White, menu = Color(0xFFF4F9FF), menuTexte = Color(0xFF1F3D5C),
    champ = Color.White, choisi = Color(0xFFCDE5FA), traitFin = Color(0xFFA9C7E3), filet = Color(0xFFC6DCF0),
    icone = Color(0xFF2B68A8), succes = Color(0xFF3AAA35), danger = Color(0xFFD3302A),
    risque = Color(0xFFC62828), avatarDefaut = Color(0xFF7FB4E0),
    degrade = Brush.verticalGradient(listOf(Color(0xFF6CC0F7), Color(0xFF1C7FD6))),
    bordBulle = Color(0xFFA9C7E3), bordCarte = Color(0xFF7FB4E0), clair = true, retro = true, live = true,
)

fun sirenePalette() = Palette(
    accent = Color(0xFF11782E), accentPlein = Color(0xFF1D8A3A), texte = Color.Black, texteFort = Color.Black,
    textePale = Color(0xFF5A5A5A), fond = Color(0xFFD4D0C8), fil = Color.White, surface = Color.White,
    menu = Color(0xFFD4D0C8), champ = Color.White, choisi = Color(0xFFBFD9C4), traitFin = Color(0xFF808080),
    filet = Color(0xFFA0A0A0), succes = Color(0xFF008000), danger = Color(0xFFC00000),
    averti = Color(0xFF9A6B00), risque = Color(0xFFA00000), avatarDefaut = Color(0xFF808080),
    degrade = Brush.horizontalGradient(listOf(Color(0xFF11782E), Color(0xFF5FB86F))),
    bordBulle = Color(0xFF808080), bordCarte = Color(0xFF808080), clair = true, retro = true, sirene = true,
)

/** Le thème Verre d'une teinte : fond pâle de la teinte, surfaces de verre blanc, accent foncé. */
fun verre(teinte: Teinte): Palette {
    val accent = couleur(teinte.couleur)
    return Palette(
        accent = accent, texte = Color(0xFF2B2B33), texteFort = Color(0xFF121217), textePale = Color(0xFF6B6B78),
        fond = mix(teinte.halo, 0xFFFFFF, 0.72f), fil = mix(teinte.halo, 0xFFFFFF, 0.82f),
        surface = Color.White.copy(alpha = 0.72f), menu = mix(teinte.halo, 0xFFFFFF, 0.9f),
        champ = Color.White.copy(alpha = 0.8f), choisi = mix(teinte.halo, 0xFFFFFF, 0.45f),
        traitFin = mix(teinte.couleur, 0xFFFFFF, 0.78f), icone = accent, avatarDefaut = mix(teinte.couleur, 0xFFFFFF, 0.35f),
        degrade = Brush.horizontalGradient(listOf(accent, mix(teinte.couleur, teinte.halo, 0.45f))),
        bordBulle = Color.White, bordCarte = Color.White, clair = true,
    )
}

// The EGA font is read once from the app's resources, which need the context Apparence.charger
// keeps; before that (or if the file is missing) the monospace system font stands in.
private var policeLue: FontFamily? = null

private fun policeEga(): FontFamily = policeLue ?: run {
    val octets = runCatching {
        Apparence.contexte?.resources?.openRawResource(R.font.pxplus_ibm_vga_8x16)?.use { it.readBytes() }
    }.getOrNull() ?: return FontFamily.Monospace
    FontFamily(Font("pxplus_ibm_vga_8x16", octets)).also { policeLue = it }
}
