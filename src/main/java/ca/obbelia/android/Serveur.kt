package ca.obbelia.android

import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import org.json.JSONObject

// TOFU comme SSH : pas d'autorité de confiance, le certificat de chaque serveur est
// épinglé par son empreinte ; un changement de certificat refuse la connexion.
const val PORT_PAR_DEFAUT: Int = 47800
/** Port des hôtes `.ts.net` (Tailscale Funnel). */
const val PORT_FUNNEL: Int = 443
/** Le port joignable pour cet hôte : [PORT_FUNNEL] pour un hôte `.ts.net`,
 *  [PORT_PAR_DEFAUT] pour les autres. */
fun portParDefaut(hote: String): Int =
    if (hote.trim().trimEnd('.').endsWith(".ts.net", ignoreCase = true)) PORT_FUNNEL else PORT_PAR_DEFAUT
private const val ETIQUETTE = "obbelia-serveur"
private const val ACCUEIL_MS = 20000
private const val FRAICHEUR_MS = 600000L
internal const val MORCEAU_DEPOT = 262144
internal const val SILENCE_MAX_MS = 90000

/** Vrai si [hote] est une adresse IP (IPv6 dès qu'il contient un deux-points). Avec une
 *  IP, le SNI porte l'étiquette fixe : seule l'empreinte épinglée vérifie le serveur. */
fun estIp(hote: String): Boolean {
    val h = hote.trim()
    if (':' in h) return true
    val p = h.split('.')
    return p.size == 4 && p.all { it.isNotEmpty() && it.length <= 3 && it.all(Char::isDigit) }
}

fun nomSni(hote: String): String = if (estIp(hote)) ETIQUETTE else hote.trim().trimEnd('.').lowercase()

private const val VERSION_PROTOCOLE: String = "obbelia/1"

internal val CLES_CHEMINS = setOf("path", "avatar", "photo", "image", "thumb", "fichier")

internal fun hmac(code: String, message: String): ByteArray {
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(SecretKeySpec(code.toByteArray(Charsets.US_ASCII), "HmacSHA256"))
    return mac.doFinal(message.toByteArray(Charsets.UTF_8))
}

internal fun hex(b: ByteArray): String =
    b.joinToString("") { String.format("%02x", it.toInt() and 0xff) }

internal fun deHex(s: String): ByteArray =
    ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toIntOrNull(16)?.toByte() ?: 0 }

/** Le texte d'erreur d'une réponse, ou null si elle n'en porte pas. */
internal fun erreurDe(v: JSONObject): String? {
    if (!v.has("erreur")) return null
    return chaine(v, "texte").ifEmpty { chaine(v, "erreur") }
}

fun hotePort(adresse: String): Pair<String, Int> {
    val s = adresse.trim()
    if (s.isEmpty()) throw IOException(t("adresse vide"))
    if (s.startsWith("[")) { // [::1]:47800 / [::1]
        val f = s.indexOf(']')
        if (f < 0) throw IOException(t("adresse invalide") + " : " + s)
        val apres = s.substring(f + 1)
        val h = s.substring(1, f)
        return h to if (apres.startsWith(":")) parsePort(apres.drop(1)) else PORT_PAR_DEFAUT
    }
    if (s.count { it == ':' } == 1) { // hôte:port — plusieurs deux-points = IPv6 nu, pas de port
        val h = s.substringBefore(':')
        return h to parsePort(s.substringAfter(':'))
    }
    return s to portParDefaut(s)
}

private fun parsePort(s: String): Int = s.toIntOrNull()?.takeIf { it in 1..65535 }
    ?: throw IOException(t("port invalide") + " : " + s)

internal fun ouvrir(adresse: String, attendue: String?): Accueil {
    val (hote, port) = hotePort(adresse)
    val bruts = try {
        InetAddress.getAllByName(hote).toList()
    } catch (_: Exception) {
        throw ErreurLien(t("serveur injoignable") + " : " + hote + " " + t("introuvable"))
    }
    // Chaque adresse résolue est essayée tour à tour, connect borné à 10 s.
    var brute: Socket? = null
    var errConn = ""
    for (ip in bruts) {
        val s = Socket()
        try { s.connect(InetSocketAddress(ip, port), 10000); brute = s; break }
        catch (e: Exception) { errConn = e.message ?: e.toString();
            try { s.close() } catch (_: Exception) {} }
    }
    if (brute == null) throw ErreurLien(t("serveur injoignable") + " : " + errConn)
    brute.tcpNoDelay = true
    brute.soTimeout = ACCUEIL_MS // borne aussi le handshake TLS et la lecture de l'accueil
    var empreinte: String? = null
    val confiant = object : X509TrustManager {
        override fun checkClientTrusted(c: Array<out X509Certificate>?, a: String?) =
            throw CertificateException("client")
        override fun checkServerTrusted(c: Array<out X509Certificate>?, a: String?) {
            val cert = c?.firstOrNull() ?: throw CertificateException("pas de certificat")
            val e = hex(MessageDigest.getInstance("SHA-256").digest(cert.encoded))
            empreinte = e
            // TOFU : attendue absente = 1re connexion, on accepte ;
            // présente = on compare et on refuse si ça change.
            if (attendue != null && e != attendue)
                throw CertificateException("empreinte du serveur inattendue")
        }
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
    val ssl: SSLSocket
    try {
        val ctx = SSLContext.getInstance("TLS")
        ctx.init(null, arrayOf<TrustManager>(confiant), SecureRandom())
        ssl = ctx.socketFactory.createSocket(brute, nomSni(hote), port, true) as SSLSocket
        if (ssl.supportedProtocols.contains("TLSv1.3")) ssl.enabledProtocols = arrayOf("TLSv1.3")
        ssl.startHandshake()
    } catch (e: Exception) {
        try { brute.close() } catch (_: Exception) {}
        // Une empreinte vue qui diffère de l'épinglée : le certificat a changé.
        if (attendue != null && empreinte != null && empreinte != attendue)
            throw ErreurLien(t("le certificat du serveur a changé : connexion refusée. S'il a été réinstallé, jumelle de nouveau."), true)
        throw ErreurLien(t("serveur injoignable") + " : " + (e.message ?: e.toString()))
    }
    val vue = empreinte ?: run { ssl.close(); throw ErreurLien(t("pas de certificat")) }
    val lien = Lien(ssl)
    val h = try { lien.lire() } catch (e: Exception) {
        lien.fermer(); throw ErreurLien(t("serveur injoignable") + " : " + (e.message ?: e.toString()))
    }
    if (chaine(h, "obbelia") != "serveur") { lien.fermer(); throw ErreurLien(t("ce n'est pas un serveur Obbelia")) }
    return Accueil(lien, vue, chaine(h, "nonce"))
}

/** Nom de fichier local pour le fichier distant [distant] : les 16 premiers octets (hex)
 *  du SHA-256 de `distant`, suivis de son extension réduite à 8 caractères ASCII
 *  alphanumériques, s'il en a une. */
internal fun nomLocal(distant: String): String {
    val h = hex(MessageDigest.getInstance("SHA-256").digest(distant.toByteArray()).copyOf(16))
    val base = distant.substringAfterLast('/')
    val ext = if ('.' in base) base.substringAfterLast('.') else ""
    val sure = ext.filter { it.isLetterOrDigit() && it.code < 128 }.take(8)
    return if (sure.isEmpty()) h else "$h.$sure"
}

/** Empreinte SHA-256 (hex) du fichier sur le disque. "" si illisible. */
internal fun sha256Fichier(f: File): String = try {
    val md = MessageDigest.getInstance("SHA-256")
    f.inputStream().use { ins -> val b = ByteArray(65536); while (true) { val n = ins.read(b); if (n < 0) break; md.update(b, 0, n) } }
    hex(md.digest())
} catch (_: Exception) { "" }
