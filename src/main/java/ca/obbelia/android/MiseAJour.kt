package ca.obbelia.android

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Une version publiée par la source des mises à jour, telle que sa description l'annonce :
 * le fichier ([url]), son empreinte [sha256] et l'empreinte SHA-256 du [certificat] qui le signe.
 */
data class VersionDispo(
    val versionCode: Long,
    val versionName: String,
    val notesFr: String,
    val notesEn: String,
    val taille: Long,
    val url: String,
    val sha256: String,
    val certificat: String,
) {
    /** Les notes de version dans la langue d'affichage (le français si l'anglais manque). */
    fun notes(anglais: Boolean): String = if (anglais && notesEn.isNotBlank()) notesEn else notesFr

    companion object {
        /** La description [texte] lue à l'adresse [base] ; null s'il y manque le code, le fichier ou une empreinte. */
        fun lire(texte: String, base: String): VersionDispo? {
            val o = JSONObject(texte)
            val code = o.optLong("versionCode", 0L)
            val fichier = o.optString("fichier")
            val sha = hexNet(o.optString("sha256"))
            val cert = hexNet(o.optString("certificat"))
            if (code <= 0 || fichier.isEmpty() || sha.length != 64 || cert.length != 64) return null
            // The file may be named relative to the description, as the stand-in source does.
            return VersionDispo(code, o.optString("versionName", code.toString()), o.optString("notes"),
                o.optString("notes_en"), o.optLong("taille", 0L), URL(URL(base), fichier).toString(), sha, cert)
        }

        /** Une empreinte en hexadécimal minuscule, sans les « : » qu'écrivent keytool et apksigner. */
        private fun hexNet(s: String): String = s.replace(":", "").trim().lowercase()
    }
}

/**
 * La mise à jour dans l'app. [verifier] lit la description publiée par la source des mises à
 * jour (réglage [CLE_ADRESSE], cette machine par défaut) ; [mettreAJour] télécharge le fichier,
 * vérifie son SHA-256 et le certificat annoncé contre celui de l'app installée, puis l'installe
 * par le PackageInstaller d'Android, qui demande la confirmation.
 */
object MiseAJour {
    private const val PREFS = "mise_a_jour"
    /** Réglage : l'adresse de la source des mises à jour (sa description est `version.json`). */
    const val CLE_ADRESSE = "adresse"
    const val ADRESSE_DEFAUT = "http://127.0.0.1:47900/"
    private const val CLE_IGNOREE = "ignoree"
    private const val ACTION_STATUT = "ca.obbelia.android.MISE_A_JOUR_STATUT"

    sealed interface Etat {
        /** Rien en cours. */
        data object Repos : Etat
        data object Recherche : Etat
        /** Réponse à une vérification demandée : rien de plus récent. */
        data object AJour : Etat
        /** [fraction] de 0 à 1, ou négative si la taille est inconnue. */
        data class Telechargement(val fraction: Float) : Etat
        data object Verification : Etat
        /** La session est envoyée : Android demande la confirmation. */
        data object Installation : Etat
        /** Le fichier est vérifié ; il manque l'autorisation d'installer des apps. */
        data object Permission : Etat
        data class Erreur(val message: String) : Etat
    }

    /**
     * Posted to from the worker threads, so Compose state is only written on the main thread.
     */
    private val principal = Handler(Looper.getMainLooper())
    private var appli: Context? = null
    private var occupe = false
    private var session = -1
    /** Le contexte où le récepteur d'état est inscrit. */
    private var ecoute: Context? = null

    var etat by mutableStateOf<Etat>(Etat.Repos)
        private set
    /** La version publiée plus récente que celle installée, ou null. */
    var disponible by mutableStateOf<VersionDispo?>(null)
        private set
    var nomInstalle by mutableStateOf("")
        private set
    /** Une version debug (installée par adb) : pas de mise à jour par l'app. */
    var debug by mutableStateOf(false)
        private set
    private var codeInstalle = 0L
    /** Le versionCode remis à plus tard : sa carte reste cachée. */
    private var ignoree by mutableStateOf(0L)

    private fun enCours() = etat.let {
        it is Etat.Telechargement || it == Etat.Verification || it == Etat.Installation || it == Etat.Permission
    }

    /** La carte de la liste : une version plus récente, pas remise à plus tard (ou déjà en route). */
    val carteVisible: Boolean
        get() {
            val d = disponible ?: return false
            return !debug && (d.versionCode != ignoree || enCours())
        }

    /**
     * Every entry point that gets a Context reads the installed version here. There is no separate
     * start call: the About card's resume check is enough to fill nomInstalle.
     */
    private fun connaitre(ctx: Context): Context {
        val a = ctx.applicationContext
        appli = a
        debug = a.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        try {
            val pi = a.packageManager.getPackageInfo(a.packageName, 0)
            codeInstalle = if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
            nomInstalle = pi.versionName.orEmpty()
        } catch (_: Exception) {}
        ignoree = prefs(a).getLong(CLE_IGNOREE, 0L)
        return a
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private fun adresse(ctx: Context) = prefs(ctx).getString(CLE_ADRESSE, null)?.trim()?.ifEmpty { null }
        ?.let { if (it.endsWith("/")) it else "$it/" } ?: ADRESSE_DEFAUT
    private fun fichier(ctx: Context) = File(ctx.cacheDir, "mise-a-jour/obbelia.apk")

    /**
     * Runs [travail] on a worker thread, then the answer it returns on the main thread, in the same
     * post that lowers occupe.
     */
    private fun tache(travail: () -> (() -> Unit)) {
        occupe = true
        Thread({
            val suite = try { travail() } catch (_: Exception) { {} }
            principal.post { occupe = false; suite() }
        }, "mise-a-jour").start()
    }

    /** Lit la description publiée. [manuel] : le bouton d'À propos, qui dit le résultat, même « à jour ». */
    fun verifier(ctx: Context, manuel: Boolean) {
        val a = connaitre(ctx)
        if (occupe || enCours()) return
        if (manuel) etat = Etat.Recherche
        val base = adresse(a)
        tache {
            val d = try {
                val c = ouvrir(URL(URL(base), "version.json").toString())
                try {
                    if (c.responseCode != 200) null
                    else VersionDispo.lire(c.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }, base)
                } finally { c.disconnect() }
            } catch (_: Exception) { null }
            val suite: () -> Unit = suite@{
                if (d == null) {
                    // At start an unreachable source stays silent; only a manual check reports it.
                    if (manuel) etat = Etat.Erreur(t("Impossible de joindre releases.example. Réessaie plus tard.")
                        .replace("releases.example", runCatching { URL(base).host }.getOrDefault(base)))
                    return@suite
                }
                disponible = d.takeIf { it.versionCode > codeInstalle }
                if (manuel) {
                    etat = if (disponible == null) Etat.AJour else Etat.Repos
                    // A manual check shows a postponed version again.
                    if (disponible != null) remettre(a, 0L)
                }
            }
            suite
        }
    }

    private fun ouvrir(adresse: String): HttpURLConnection =
        (URL(adresse).openConnection() as HttpURLConnection).apply {
            connectTimeout = 6_000
            readTimeout = 30_000
            setRequestProperty("Cache-Control", "no-cache")
        }

    /** « Plus tard » : la carte se cache jusqu'à la version suivante. */
    fun plusTard() {
        val d = disponible ?: return
        appli?.let { remettre(it, d.versionCode) } ?: run { ignoree = d.versionCode }
    }

    private fun remettre(ctx: Context, code: Long) {
        ignoree = code
        prefs(ctx).edit().putLong(CLE_IGNOREE, code).apply()
    }

    /** Le réseau actif est-il facturé (mobile) ? Seulement pour le dire près du bouton. */
    fun reseauMobile(ctx: Context): Boolean = try {
        ctx.getSystemService(ConnectivityManager::class.java)?.isActiveNetworkMetered == true
    } catch (_: Exception) { false }

    /** Le bouton « Mettre à jour » : télécharger, vérifier, installer. */
    fun mettreAJour(ctx: Context) {
        val a = connaitre(ctx)
        val d = disponible ?: return
        if (debug || occupe || enCours()) return
        etat = Etat.Telechargement(-1f)
        val f = fichier(a)
        // Read on the main thread, before the worker starts.
        val installes = certificats(a)
        tache {
            val erreur = try {
                telecharger(d, f)
                principal.post { etat = Etat.Verification }
                controler(d, f, installes)
            } catch (_: Exception) {
                t("Le téléchargement a échoué. Vérifie ta connexion et réessaie.")
            }
            val suite: () -> Unit = { if (erreur != null) { f.delete(); etat = Etat.Erreur(erreur) } else installer(a) }
            suite
        }
    }

    private fun telecharger(d: VersionDispo, f: File) {
        f.parentFile?.mkdirs()
        val c = ouvrir(d.url)
        try {
            if (c.responseCode != 200) throw IOException("HTTP ${c.responseCode}")
            val total = c.contentLengthLong.takeIf { it > 0 } ?: d.taille
            var lu = 0L
            var dernier = -1
            c.inputStream.use { entree ->
                f.outputStream().use { sortie ->
                    val tampon = ByteArray(64 * 1024)
                    while (true) {
                        val n = entree.read(tampon)
                        if (n < 0) break
                        sortie.write(tampon, 0, n)
                        lu += n
                        // One post per percent, not per buffer.
                        val pc = if (total > 0) (lu * 100 / total).toInt() else -1
                        if (pc != dernier && total > 0) {
                            dernier = pc
                            val fr = (lu.toFloat() / total).coerceIn(0f, 1f)
                            principal.post { etat = Etat.Telechargement(fr) }
                        }
                    }
                }
            }
        } finally { c.disconnect() }
    }

    /** null si le fichier est bon ; sinon le message pour l'utilisateur. */
    private fun controler(d: VersionDispo, f: File, installes: Set<String>): String? = when {
        sha256(f.readBytes()) != d.sha256 ->
            t("Le fichier téléchargé ne correspond pas à son empreinte SHA-256. Rien n'a été installé.")
        // Android refuses an update signed by another certificate: say it before trying.
        d.certificat !in installes ->
            t("Cette mise à jour n'est pas signée par le même certificat que la Obbelia installée : Android la refuserait. Rien n'a été installé.")
        else -> null
    }

    /** Les empreintes SHA-256 des certificats qui signent l'app installée, comme le gestionnaire de paquets les donne. */
    private fun certificats(ctx: Context): Set<String> = try {
        val pm = ctx.packageManager
        val signatures: Array<Signature>? = if (Build.VERSION.SDK_INT >= 28) {
            val pi = pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            pi.signingInfo?.let { if (it.hasMultipleSigners()) it.apkContentsSigners else it.signingCertificateHistory }
                ?: @Suppress("DEPRECATION") pi.signatures
        } else {
            @Suppress("DEPRECATION") pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES).signatures
        }
        signatures.orEmpty().map { sha256(it.toByteArray()) }.toSet()
    } catch (_: Exception) { emptySet() }

    private fun sha256(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /** L'écran d'Android « Installer des apps inconnues », pour Obbelia. */
    fun ouvrirAutorisation(ctx: Context) {
        val i = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try { ctx.startActivity(i) } catch (_: Exception) {}
    }

    /** À chaque reprise : l'autorisation donnée dans les réglages d'Android, on installe. */
    fun auRetour(ctx: Context) {
        val a = connaitre(ctx)
        if (etat == Etat.Permission && a.packageManager.canRequestPackageInstalls()) installer(a)
    }

    /** Installe le fichier vérifié par une session du PackageInstaller ; Android demande la confirmation. */
    fun installer(ctx: Context) {
        val a = connaitre(ctx)
        val f = fichier(a)
        if (disponible == null || !f.isFile) { etat = Etat.Repos; return }
        if (!a.packageManager.canRequestPackageInstalls()) { etat = Etat.Permission; return }
        etat = Etat.Installation
        ecouter(a)
        val pi = a.packageManager.packageInstaller
        abandonner()
        Thread({
            val ok = try {
                val id = pi.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
                session = id
                pi.openSession(id).use { s ->
                    f.inputStream().use { e ->
                        s.openWrite("obbelia.apk", 0, f.length()).use { o -> e.copyTo(o); s.fsync(o) }
                    }
                    // FLAG_MUTABLE: the installer adds the status extras to this intent.
                    val intent = Intent(ACTION_STATUT).setPackage(a.packageName)
                    s.commit(PendingIntent.getBroadcast(a, id, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE).intentSender)
                }
                true
            } catch (_: Exception) { false }
            if (!ok) principal.post { etat = Etat.Erreur(t("L'installation n'a pas pu commencer.")) }
        }, "mise-a-jour-installation").start()
    }

    private fun ecouter(a: Context) {
        if (ecoute === a) return
        ecoute = a
        val filtre = IntentFilter(ACTION_STATUT)
        if (Build.VERSION.SDK_INT >= 33) a.registerReceiver(statut, filtre, Context.RECEIVER_NOT_EXPORTED)
        else a.registerReceiver(statut, filtre)
    }

    /** Les nouvelles de la session d'installation. */
    private val statut = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            // A status broadcast without a status says nothing.
            if (!i.hasExtra(PackageInstaller.EXTRA_STATUS)) return
            when (i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    val confirmer = if (Build.VERSION.SDK_INT >= 33) i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                        else @Suppress("DEPRECATION") i.getParcelableExtra(Intent.EXTRA_INTENT)
                    try { confirmer?.let { c.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } } catch (_: Exception) {}
                }
                PackageInstaller.STATUS_SUCCESS -> { session = -1; disponible = null; etat = Etat.Repos }
                // Refused confirmation: the card keeps "Redemander la confirmation".
                PackageInstaller.STATUS_FAILURE_ABORTED -> session = -1
                PackageInstaller.STATUS_FAILURE_INCOMPATIBLE, PackageInstaller.STATUS_FAILURE_CONFLICT ->
                    etat = Etat.Erreur(t("Android refuse cette mise à jour : elle n'est pas signée par le même certificat que la Obbelia installée."))
                else -> etat = Etat.Erreur(t("L'installation a échoué."))
            }
        }
    }

    private fun abandonner() {
        val a = appli ?: return
        if (session >= 0) try { a.packageManager.packageInstaller.abandonSession(session) } catch (_: Exception) {}
        session = -1
    }

    /** « Annuler la mise à jour » : la session et le fichier sont abandonnés. */
    fun annulerInstallation() {
        abandonner()
        appli?.let { fichier(it).delete() }
        etat = Etat.Repos
    }
}
