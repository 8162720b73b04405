package ca.obbelia.android

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** La langue de l'interface : français par défaut, anglais, ou celle du téléphone ("auto"). */
object Langue {
    private var prefs: SharedPreferences? = null

    /** "auto" (celle du téléphone), "fr" ou "en". */
    var choix by mutableStateOf("fr")
        private set
    /** Vrai quand l'interface est en anglais. */
    var anglais by mutableStateOf(false)
        private set

    fun charger(ctx: Context) {
        prefs = ctx.applicationContext.getSharedPreferences("reglages", Context.MODE_PRIVATE)
        appliquer(prefs?.getString("langue", "fr") ?: "fr")
    }

    /** Pose la langue et l'enregistre (après [charger]). */
    fun choisir(cle: String) {
        appliquer(cle)
        prefs?.edit()?.putString("langue", choix)?.apply()
    }

    private fun appliquer(cle: String) {
        choix = if (cle in listOf("auto", "fr", "en")) cle else "fr"
        // The phone's choice reads the locale at each load: any language but French shows English.
        anglais = choix == "en" || (choix == "auto" && Locale.getDefault().language != "fr")
    }
}

/** Les gestes de glissement des rangées, enregistrés par leur clé [ActionGeste.cle]. */
object Gestes {
    private var prefs: SharedPreferences? = null

    var droite by mutableStateOf(ActionGeste.REPONDRE)
        private set
    var gauche by mutableStateOf(ActionGeste.ARCHIVER)
        private set
    /** La conversation ouverte par « Répondre », qui doit ouvrir le clavier ; le fil la remet à null. */
    var clavierPour: String? by mutableStateOf(null)

    /** Relit les gestes, une fois. */
    fun charger(ctx: Context) {
        if (prefs != null) return
        val p = ctx.applicationContext.getSharedPreferences("reglages", Context.MODE_PRIVATE)
        prefs = p
        droite = ActionGeste.de(p.getString("geste_droite", null), ActionGeste.REPONDRE)
        gauche = ActionGeste.de(p.getString("geste_gauche", null), ActionGeste.ARCHIVER)
    }

    fun choisirDroite(a: ActionGeste) {
        droite = a
        prefs?.edit()?.putString("geste_droite", a.cle)?.apply()
    }

    fun choisirGauche(a: ActionGeste) {
        gauche = a
        prefs?.edit()?.putString("geste_gauche", a.cle)?.apply()
    }
}

/**
 * La Liste privée : un code à 6 chiffres gardé sur cet appareil seulement (haché et salé), un
 * verrou après des échecs répétés, et une vue qui se reverrouille après une minute sans toucher
 * l'écran ou dès que l'app passe en arrière-plan.
 */
object Prive {
    private const val ESSAIS = 5
    private var prefs: SharedPreferences? = null
    private var echecs = 0
    private var bloqueJusqua = 0L
    private var dernierGeste = 0L
    private var enFond = false
    private var visibles = 0

    /** Un code est posé. */
    var actif by mutableStateOf(false)
        private set
    var deverrouille by mutableStateOf(false)
        private set

    fun charger(ctx: Context) {
        val app = ctx.applicationContext
        if (prefs == null && app is Application) app.registerActivityLifecycleCallbacks(Veille)
        val p = app.getSharedPreferences("prive", Context.MODE_PRIVATE)
        prefs = p
        actif = p.getString("hache", null) != null
        echecs = p.getInt("echecs", 0)
        bloqueJusqua = p.getLong("bloque_jusqua", 0L)
    }

    /** Pose un nouveau code et active la liste. */
    fun poserCode(ctx: Context, code: String) {
        if (prefs == null) charger(ctx)
        val sel = ByteArray(16).also { SecureRandom().nextBytes(it) }
        echecs = 0; bloqueJusqua = 0L
        prefs!!.edit().putString("sel", b64(sel)).putString("hache", b64(hacher(code, sel)))
            .putInt("echecs", 0).putLong("bloque_jusqua", 0L).commit()
        actif = true
    }

    /** Oublie le code : la liste n'est plus active et la vue se verrouille. */
    fun desactiver(ctx: Context) {
        if (prefs == null) charger(ctx)
        prefs!!.edit().clear().commit()
        actif = false; deverrouille = false; echecs = 0; bloqueJusqua = 0L
    }

    /** Secondes d'attente avant un nouvel essai (0 : essai permis). */
    fun attente(): Long = ((bloqueJusqua - System.currentTimeMillis() + 999) / 1000).coerceAtLeast(0L)

    /**
     * Vrai si [code] est le bon. Pendant une attente, tout est refusé ; à partir du 5e échec de
     * suite, chaque échec bloque 30 s, doublées à chaque fois, jusqu'à 15 min.
     */
    fun verifier(code: String): Boolean {
        val p = prefs ?: return false
        val hache = p.getString("hache", null) ?: return false
        val sel = p.getString("sel", null)?.let { Base64.getDecoder().decode(it) } ?: return false
        if (attente() > 0L) return false
        // A constant-time comparison, so the time taken tells nothing about the stored hash.
        val bon = MessageDigest.isEqual(hacher(code, sel), Base64.getDecoder().decode(hache))
        if (bon) {
            echecs = 0
        } else {
            echecs++
            if (echecs >= ESSAIS) {
                val secondes = (30L shl (echecs - ESSAIS).coerceAtMost(5)).coerceAtMost(900L)
                bloqueJusqua = System.currentTimeMillis() + secondes * 1000
            }
        }
        // Saved at once, so quitting the app does not reset the lock-out.
        p.edit().putInt("echecs", echecs).putLong("bloque_jusqua", bloqueJusqua).apply()
        return bon
    }

    fun deverrouiller() {
        deverrouille = true
        enFond = false
        toucher()
    }

    fun verrouiller() { deverrouille = false }

    /** À appeler à chaque geste sur l'écran privé (Activity.onUserInteraction). */
    fun toucher() { dernierGeste = System.currentTimeMillis() }

    /** La vue ouverte doit se reverrouiller : une minute sans geste, ou l'app est passée en arrière-plan. */
    fun expiree(): Boolean =
        deverrouille && (enFond || System.currentTimeMillis() - dernierGeste > 60_000L)

    private fun hacher(code: String, sel: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(code.toCharArray(), sel, 20_000, 256)).encoded

    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)

    // Counts the app's started activities: at 0 the app is in the background. The flag stays set
    // until the next unlock, so returning quickly still finds the view expired.
    private object Veille : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(a: Activity) { visibles++ }
        override fun onActivityStopped(a: Activity) {
            visibles = (visibles - 1).coerceAtLeast(0)
            if (visibles == 0) enFond = true
        }
        override fun onActivityCreated(a: Activity, b: Bundle?) {}
        override fun onActivityResumed(a: Activity) {}
        override fun onActivityPaused(a: Activity) {}
        override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
        override fun onActivityDestroyed(a: Activity) {}
    }
}
