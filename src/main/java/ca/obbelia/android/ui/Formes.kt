package ca.obbelia.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/*
 * Formes et modificateurs du thème. Ils lisent P pendant la composition, donc un changement de
 * thème redessine ce qui les utilise.
 */

/** Coins carrés : ÉGA et Sirène n'arrondissent rien. */
private val carre: Boolean get() = P.ega || P.sirene

/** Coins arrondis de [rayon], carrés dans les thèmes à coins carrés. */
fun forme(rayon: Dp): Shape = if (carre) RectangleShape else RoundedCornerShape(rayon)

/** Rond (avatars, pastilles). */
val formeRonde: Shape get() = if (carre) RectangleShape else CircleShape

/** Boutons texte et de dialogue. */
val formeBouton: Shape get() = forme(if (P.retro) 4.dp else 20.dp)

/** Pilule : bouts en demi-cercle. */
val formePilule: Shape get() = if (carre) RectangleShape else RoundedCornerShape(50)

/** Bulle de message : un rayon par coin (haut début, haut fin, bas fin, bas début). */
fun formeBulle(hautDebut: Dp, hautFin: Dp, basFin: Dp, basDebut: Dp): Shape =
    if (carre) RectangleShape else RoundedCornerShape(hautDebut, hautFin, basFin, basDebut)

/**
 * Carte du thème : fond [accent] ou surface, bord fin ou relief selon le thème.
 */
fun Modifier.carte(r: Dp = 16.dp, accent: Color? = null): Modifier {
    val f = forme(r)
    val fond = clip(f).background(accent ?: P.surface)
    return when {
        P.sirene -> fond.relief()
        P.live || P.ega -> fond.border(1.dp, P.bordCarte, f)
        P.clair -> fond.border(1.dp, P.traitFin, f)
        else -> fond
    }
}

/** [carte] appliquée à [m]. */
@JvmName("carteDe")
fun carte(m: Modifier, rayon: Dp = 16.dp): Modifier = m.carte(rayon)

/**
 * Relief à la Windows 2000 : bord clair en haut à gauche et sombre en bas à droite, inversé quand
 * [creux] (un champ, une zone enfoncée).
 */
fun Modifier.relief(creux: Boolean = false): Modifier = drawWithContent {
    drawContent()
    val clair = if (creux) Color(0xFF808080) else Color.White
    val sombre = if (creux) Color.White else Color(0xFF404040)
    val e = 2.dp.toPx()
    val (l, h) = size.width to size.height
    drawLine(clair, Offset(0f, e / 2), Offset(l, e / 2), e)
    drawLine(clair, Offset(e / 2, 0f), Offset(e / 2, h), e)
    drawLine(sombre, Offset(0f, h - e / 2), Offset(l, h - e / 2), e)
    drawLine(sombre, Offset(l - e / 2, 0f), Offset(l - e / 2, h), e)
}

/** Bouton neutre du thème (relief en Sirène, bouton brillant en Live, surface sinon). */
fun Modifier.boutonTheme(rayon: Dp = 12.dp): Modifier {
    val f = forme(rayon)
    return when {
        P.sirene -> background(P.fond).relief()
        P.live -> clip(f).background(Brush.verticalGradient(listOf(Color.White, P.choisi)))
            .border(1.dp, P.bordCarte, f)
        P.ega -> background(P.surface).border(1.dp, P.traitFin, f)
        else -> clip(f).background(P.surface)
    }
}

/** [boutonTheme] appliqué à [m]. */
@JvmName("boutonThemeDe")
fun boutonTheme(m: Modifier, rayon: Dp = 12.dp): Modifier = m.boutonTheme(rayon)

/** Bouton d'envoi ou d'action principale : le dégradé d'accent, en pilule. */
fun boutonEnvoi(m: Modifier): Modifier {
    val f = formePilule
    val fond = m.clip(f).background(P.degrade)
    return if (P.sirene) fond.relief() else fond
}

/** Champ de saisie arrondi. */
fun champRond(m: Modifier): Modifier {
    val f = formePilule
    val fond = m.clip(f).background(P.champ)
    return when {
        P.sirene -> fond.relief(creux = true)
        P.clair || P.ega -> fond.border(1.dp, P.traitFin, f)
        else -> fond
    }
}

/** Cadre d'avatar de [taille] : rond (carré en ÉGA/Sirène), cadre vert en Live. */
fun Modifier.cadreAvatar(taille: Dp): Modifier {
    val cadre = size(taille)
    return if (P.live) cadre.border(2.dp, P.succes, formeRonde).clip(formeRonde) else cadre.clip(formeRonde)
}

/** Fond d'un avatar sans photo : la couleur, avec un reflet en Live. */
fun fondAvatar(couleur: Color): Brush =
    if (P.live) Brush.verticalGradient(listOf(lerpBlanc(couleur), couleur)) else SolidColor(couleur)

private fun lerpBlanc(c: Color) = Color(
    c.red + (1f - c.red) * 0.45f, c.green + (1f - c.green) * 0.45f, c.blue + (1f - c.blue) * 0.45f,
)

/** Filtre noir et blanc (avatars retenus ou absents). */
val filtreGris: ColorFilter = ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) })
