package ca.obbelia.android

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONObject

/**
 * Une vérification réussie, à faire confirmer avant de jumeler : l'adresse, l'empreinte vue
 * et le [code] de vérification (« 123 456 ») que le serveur affiche aussi. Le lien reste
 * ouvert pour [Jumelage.jumeler] ; [fermer] le coupe si l'utilisateur refuse.
 */
class Verification internal constructor(
    val adresse: String,
    val empreinte: String,
    val code: String,
    internal val lien: Lien,
) {
    /** Ferme le lien (hors du fil principal : fermer un lien TLS écrit sur le réseau). */
    fun fermer() = Thread { lien.fermer() }.start()
}

/** Le jumelage avec un serveur Obbelia par le code à 6 chiffres qu'il affiche. Bloquant :
 *  hors du fil principal. */
object Jumelage {
    /**
     * Ouvre le lien sans empreinte épinglée, prouve le [code] au serveur et exige sa preuve
     * en retour : les deux côtés connaissaient le code.
     */
    fun verifier(adresse: String, code: String): Verification {
        val a = ouvrir(adresse, null)
        try {
            val nc = hex(ByteArray(16).also { SecureRandom().nextBytes(it) })
            val preuve = hex(hmac(code, "client:${a.nonce}:$nc"))
            a.lien.ecrire(JSONObject().put("jumeler", JSONObject().put("nonce", nc).put("preuve", preuve)).toString())
            val rep = a.lien.lire()
            erreurDe(rep)?.let { throw ErreurLien(t(it), refus = true) }
            val attendue = hmac(code, "serveur:${a.nonce}:$nc")
            if (!MessageDigest.isEqual(attendue, deHex(rep.optString("preuve"))))
                throw ErreurLien(t("le serveur n'a pas prouvé qu'il connaissait le code"))
            // The first 3 bytes, unsigned and big-endian, modulo 1 000 000: "123 456".
            val h = hmac(code, "verification:${a.empreinte}:${a.nonce}:$nc")
            val n = ((h[0].toInt() and 0xff) shl 16) or ((h[1].toInt() and 0xff) shl 8) or (h[2].toInt() and 0xff)
            val chiffres = "%06d".format(n % 1_000_000)
            return Verification(adresse.trim(), a.empreinte, chiffres.take(3) + " " + chiffres.drop(3), a.lien)
        } catch (e: Exception) {
            a.lien.fermer()
            throw e
        }
    }

    /** Demande un jeton sur le lien de [v] (puis le ferme) : la configuration du serveur jumelé. */
    fun jumeler(v: Verification, nomAppareil: String): ConfigServeur {
        try {
            v.lien.ecrire(JSONObject().put("jeton", JSONObject().put("nom", nomAppareil)).toString())
            val rep = v.lien.lire()
            erreurDe(rep)?.let { throw ErreurLien(t(it), refus = true) }
            val jeton = rep.optString("jeton")
            if (jeton.isEmpty()) throw IOException(t("réponse inattendue du serveur"))
            return ConfigServeur(v.adresse, v.empreinte, jeton, nomAppareil)
        } finally {
            v.fermer()
        }
    }

    /** Le nom de ce téléphone : celui des réglages, sinon fabricant et modèle. */
    fun nomAppareil(ctx: Context): String {
        val nom = try { Settings.Global.getString(ctx.contentResolver, Settings.Global.DEVICE_NAME) } catch (_: Exception) { null }
        return (nom?.takeIf { it.isNotBlank() } ?: "${Build.MANUFACTURER} ${Build.MODEL}").trim().take(60)
    }
}
