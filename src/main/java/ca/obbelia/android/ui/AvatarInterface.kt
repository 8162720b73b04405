/*
 * Bridges the avatar page to the app. depart gives the language flag plus any options saved for
 * the key. enregistrer re-encodes the page's base64 PNG as a JPEG file, and annuler only closes.
 * Bridge calls arrive off the main thread, so decoding and writing happen there, while the pref
 * write, the callback and closing are posted to the main handler.
 */
package ca.obbelia.android.ui

import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.util.Base64
import android.webkit.JavascriptInterface
import ca.obbelia.android.Langue
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/** Pont JavaScript « Android » : options de départ, enregistrement de l'image, annulation. */
class AvatarInterface(
    private val prefs: SharedPreferences,
    private val cle: String,
    private val principal: Handler,
    private val dossier: File,
    private val enregistre: (File) -> Unit,
    private val fermer: () -> Unit,
) {
    @JavascriptInterface fun depart(): String {
        val options = JSONObject().put("anglais", Langue.anglais)
        // Stored options that are not valid JSON are dropped silently, leaving only the language
        // flag.
        prefs.getString("options_$cle", null)
            ?.let { runCatching { options.put("options", JSONObject(it)) } }
        return options.toString()
    }

    @JavascriptInterface fun enregistrer(pngBase64: String, options: String) {
        val avatar = runCatching {
            val png = Base64.decode(pngBase64, Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size)
                ?: error("image illisible")
            val jpeg = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 92, jpeg)
            val octets = jpeg.toByteArray()
            // The file name is the first 32 hex characters of the JPEG's SHA-256, so identical
            // output reuses one file.
            val sha = MessageDigest.getInstance("SHA-256").digest(octets)
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }.take(32)
            dossier.mkdirs()
            File(dossier, "$sha.jpg").also { it.writeBytes(octets) }
        }.getOrNull()
        principal.post {
            if (avatar != null) {
                // Options are saved only after a file was written and only under 4000 characters,
                // and fermer runs either way.
                if (options.length < 4000) prefs.edit().putString("options_$cle", options).apply()
                enregistre(avatar)
            }
            fermer()
        }
    }

    @JavascriptInterface fun annuler() { principal.post { fermer() } }
}
