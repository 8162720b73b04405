/*
 * Builds a fixed set of 24-by-24 black vector icons from SVG path strings and keeps them on a
 * singleton. Two private builders share one setup: trait strokes each path with round caps and
 * joins and can add filled paths on top, while plein only fills. Each public icon is a lazy
 * property, so its paths are parsed and the vector built on first read, and later reads return
 * that same instance.
 */
package ca.obbelia.android.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** Icônes à la Snapchat (noires, traits francs). Chaque icône n'est
    construite qu'une fois puis réutilisée. */
object IconesSnap {

    // ── Helpers de construction (trait = contour, plein = rempli) ──────────
    private fun trait(
        nom: String,
        chemins: Array<String>,
        epaisseur: Float = 2f,
        pleins: List<String> = emptyList(),
    ): ImageVector {
        // The default size is 24dp and the viewport is 24 units, so one path unit maps to one dp;
        // changing the viewport without rescaling the paths would shift or clip every icon.
        val b = ImageVector.Builder(nom, 24.dp, 24.dp, 24f, 24f)
        for (d in chemins) {
            b.addPath(addPathNodes(d), fill = null, stroke = SolidColor(Color.Black),
                strokeLineWidth = epaisseur,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
        }
        // Filled paths are added after the strokes, so they paint over any stroke they overlap, as
        // the eyes of emoji do.
        for (d in pleins) {
            b.addPath(addPathNodes(d), fill = SolidColor(Color.Black))
        }
        return b.build()
    }

    private fun plein(nom: String, vararg chemins: String): ImageVector {
        val b = ImageVector.Builder(nom, 24.dp, 24.dp, 24f, 24f)
        for (d in chemins) b.addPath(addPathNodes(d), fill = SolidColor(Color.Black))
        return b.build()
    }

    // Appareil photo
    private const val BOITIER =
        "M4.5,7.5 h3 l1.5,-2.5 h6 l1.5,2.5 h3 a1.5,1.5 0 0 1 1.5,1.5 v9 a1.5,1.5 0 0 1 -1.5,1.5 h-15 a1.5,1.5 0 0 1 -1.5,-1.5 v-9 a1.5,1.5 0 0 1 1.5,-1.5 Z"
    /**
     * Circles are written as one full arc that ends 0.01 right of its start, because under SVG arc
     * rules an arc whose end equals its start draws nothing. Here the start is (12,10) and the
     * radius 3.5, which puts the centre at (12,13.5).
     */
    private const val OBJECTIF = "M12,10 a3.5,3.5 0 1 0 0.01,0 Z"

    // ── Icônes utilisées ─────────────────────────────────────────────────────
    val loupe by lazy {
        // The lens centre is (10.5,10.5) with radius 6.5, so its lower-right edge lies near
        // (15.1,15.1) and the handle starting at 15.3 begins just outside the ring.
        trait("loupe", arrayOf("M10.5,4 a6.5,6.5 0 1 0 0.01,0 Z", "M15.3,15.3 L20,20"),
            epaisseur = 2.2f)
    }
    val ajouterAmi by lazy {
        trait("ajouter-ami", arrayOf(
            "M10,4.5 a3.5,3.5 0 1 0 0.01,0 Z",
            "M3.5,20 v-1 a6.5,5.5 0 0 1 9.5,-4.6",
            "M18,13.5 v6", "M15,16.5 h6"))
    }
    /**
     * These paths are filled only, so the dots have no stroke width, and their centres fall at y =
     * 12, the middle of the viewport.
     */
    val points by lazy {   // trois points
        plein("points", "M5,10 a2,2 0 1 0 0.01,0 Z", "M12,10 a2,2 0 1 0 0.01,0 Z",
            "M19,10 a2,2 0 1 0 0.01,0 Z")
    }
    val chat by lazy {  // bulle de discussion (contour)
        trait("chat", arrayOf(
            "M5,4.5 h14 a2,2 0 0 1 2,2 v9 a2,2 0 0 1 -2,2 h-8 l-4.5,3.5 v-3.5 h-1.5 a2,2 0 0 1 -2,-2 v-9 a2,2 0 0 1 2,-2 Z"))
    }
    /**
     * This uses the same outline string as chat, so the outline and filled variants keep an
     * identical shape.
     */
    val chatPlein by lazy {  // bulle pleine
        plein("chat-plein",
            "M5,4.5 h14 a2,2 0 0 1 2,2 v9 a2,2 0 0 1 -2,2 h-8 l-4.5,3.5 v-3.5 h-1.5 a2,2 0 0 1 -2,-2 v-9 a2,2 0 0 1 2,-2 Z")
    }
    val fleche by lazy {  // flèche d'envoi pleine
        plein("fleche", "M4,4 L20.5,12 L4,20 L8.5,12 Z")
    }
    val appareil by lazy {
        trait("appareil", arrayOf(BOITIER, OBJECTIF))
    }
    val carte by lazy {  // repère de carte
        trait("carte", arrayOf(
            "M12,21 C8,16.5 5.5,13.5 5.5,10 a6.5,6.5 0 0 1 13,0 C18.5,13.5 16,16.5 12,21 Z",
            "M12,7.8 a2.3,2.3 0 1 0 0.01,0 Z"))
    }
    val stories by lazy {  // amis / stories
        trait("stories", arrayOf(
            "M8.5,5 a2.5,2.5 0 1 0 0.01,0 Z", "M15.5,5 a2.5,2.5 0 1 0 0.01,0 Z",
            "M3.5,19 v-1.5 a3.5,3.5 0 0 1 3.5,-3.5 h3 a3.5,3.5 0 0 1 3.5,3.5 v1.5 Z",
            "M15,14 h2 a3.5,3.5 0 0 1 3.5,3.5 v1.5 h-3.5"))
    }
    val spotlight by lazy {  // lecture (triangle)
        trait("spotlight", arrayOf("M8.5,5.5 L18.5,12 L8.5,18.5 Z"), epaisseur = 2.2f)
    }
    val nouveauChat by lazy {  // crayon sur bulle (nouvelle conversation)
        trait("nouveau-chat", arrayOf(
            "M12,5 h-6.5 a2,2 0 0 0 -2,2 v8.5 a2,2 0 0 0 2,2 h1.5 v3.5 l4.5,-3.5 h7 a2,2 0 0 0 2,-2 v-3.5",
            "M13.5,11.5 l6,-6 l2,2 l-6,6 l-2.7,0.7 Z"))
    }
    val emoji by lazy {
        trait("emoji", arrayOf("M12,3.5 a8.5,8.5 0 1 0 0.01,0 Z", "M8.5,14 Q12,17.5 15.5,14"),
            pleins = listOf("M9,8.6 a1.2,1.2 0 1 0 0.01,0 Z", "M15,8.6 a1.2,1.2 0 1 0 0.01,0 Z"))
    }
    val retour by lazy { trait("retour", arrayOf("M15,4.5 L7.5,12 L15,19.5"), epaisseur = 2.4f) }
    val fermer by lazy { trait("fermer", arrayOf("M6.5,6.5 L17.5,17.5", "M17.5,6.5 L6.5,17.5")) }
    val plus by lazy { trait("plus", arrayOf("M12,6 v12", "M6,12 h12"), epaisseur = 2.4f) }

    /**
     * The shackle's open path ends at y = 11, where the body's top edge begins, so the two strokes
     * meet without a gap.
     */
    val cadenas by lazy {   // cadenas (anse et corps)
        trait(
            "cadenas",
            arrayOf(
                "M8,11 V8 a4,4 0 0 1 8,0 v3",
                "M6.5,11 h11 a1.5,1.5 0 0 1 1.5,1.5 v6 a1.5,1.5 0 0 1 -1.5,1.5 h-11 a1.5,1.5 0 0 1 -1.5,-1.5 v-6 a1.5,1.5 0 0 1 1.5,-1.5 Z",
            ),
        )
    }
}
