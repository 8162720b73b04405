package ca.obbelia.android.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Apparence — le thème (persisté, défaut [Theme.SNAP]) + la teinte d'accent
 * (persistée, défaut [TEINTES]`[0]`).
 */
object Apparence {
    private const val PREFS = "reglages"

    private var prefs: SharedPreferences? = null

    /** Le contexte de l'app, gardé par [charger] pour lire la police ÉGA. */
    var contexte: Context? = null
        private set

    var theme by mutableStateOf(Theme.SNAP)
        private set

    var teinte by mutableStateOf(TEINTES[0])
        private set

    /**
     * Palettes are built once, when the object initializes, not on each read.
     */
    private val SOMBRE = sombre()
    private val EGA = egaPalette()
    private val LIVE = livePalette()
    private val SIRENE = sirenePalette()
    // Thème Verre : une palette précalculée par teinte.
    private val VERRES = TEINTES.associate { it.id to verre(it) }
    private val SNAP = snapPalette()

    val palette: Palette
        get() = when (theme) {
            Theme.SOMBRE -> SOMBRE
            Theme.EGA -> EGA
            Theme.LIVE -> LIVE
            Theme.SIRENE -> SIRENE
            // getValue throws unless teinte.id is a key of VERRES, meaning one of the TEINTES ids.
            Theme.VERRE -> VERRES.getValue(teinte.id)
            Theme.SNAP -> SNAP
        }

    /** Lire les préférences persistées une fois au démarrage : le thème et la teinte enregistrés. */
    fun charger(ctx: Context) {
        val p = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        contexte = ctx.applicationContext
        // A missing or unknown stored id falls back to Theme.SNAP.
        theme = Theme.entries.firstOrNull { it.id == p.getString("theme", null) } ?: Theme.SNAP
        // A missing or unknown stored id falls back to TEINTES[0].
        teinte = TEINTES.firstOrNull { it.id == p.getString("teinte", null) } ?: TEINTES[0]
    }

    /** Change le thème et l'enregistre. */
    fun choisirTheme(t: Theme) {
        theme = t
        // Until charger runs, prefs is null, so the theme changes but is not saved.
        prefs?.edit()?.putString("theme", t.id)?.apply()
    }

    /** Persiste — la teinte survit au relancement. */
    fun choisirTeinte(t: Teinte) {
        teinte = t
        prefs?.edit()?.putString("teinte", t.id)?.apply()
    }
}
