package ca.obbelia.android

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

/**
 * Les photos des conversations marquées (head, favoris, épingles), copiées dans les fichiers de
 * l'app : elles restent quand le pont n'a pas encore répondu ou que sa copie a disparu. Un id qui
 * n'est plus marqué en sort ([synchroniser]). Tout se passe sur le fil principal.
 */
object CacheMarques {
    private var prefs: SharedPreferences? = null
    private var dossier: File? = null
    /** id → copie privée de la photo. */
    private val photos = HashMap<String, String>()
    /** id → chemin d'origine de la copie, pour ne recopier que ce qui change. */
    private val sources = HashMap<String, String>()

    /** Loaded on first use, once Depot has given the application context. */
    private fun pret(): Boolean {
        if (prefs != null) return true
        val ctx = CacheConvs.appli ?: return false
        val p = ctx.getSharedPreferences("cache_marques", Context.MODE_PRIVATE)
        prefs = p
        dossier = File(ctx.filesDir, "marques-photos")
        try {
            val o = JSONObject(p.getString("photos", "{}") ?: "{}")
            for (id in o.keys()) {
                val f = o.getJSONObject(id)
                photos[id] = f.chaine("copie"); sources[id] = f.chaine("source")
            }
        } catch (_: Exception) {
            // Illisible : le cache repart vide.
        }
        return true
    }

    private fun garder() {
        val o = JSONObject()
        for ((id, copie) in photos) o.put(id, JSONObject().put("copie", copie).put("source", sources[id] ?: ""))
        prefs?.edit()?.putString("photos", o.toString())?.commit()
    }

    private fun marque(id: String) = id in Marques.head || id in Marques.favoris || id in Marques.epingles

    /** La photo gardée d'une conversation, si sa copie existe encore. */
    fun avatar(id: String): String? {
        if (!pret()) return null
        return photos[id]?.takeIf { File(it).isFile }
    }

    /** Des conversations arrivent ou changent : la photo des marquées est gardée. */
    fun noter(convs: Collection<Conv>) {
        if (!pret()) return
        var change = false
        for (c in convs) if (marque(c.id) && maj(c.id)) change = true
        if (change) garder()
    }

    /** La photo d'une conversation vient d'arriver. */
    fun noterAvatar(id: String) {
        if (pret() && marque(id) && maj(id)) garder()
    }

    /** Les marques ont changé : les ids démarqués sortent, les nouveaux marqués entrent. */
    fun synchroniser() {
        if (!pret()) return
        var change = false
        for (id in photos.keys.toList()) if (!marque(id)) {
            photos.remove(id)?.let { File(it).delete() }
            sources.remove(id)
            change = true
        }
        for (id in (Marques.head + Marques.favoris + Marques.epingles).distinct()) if (maj(id)) change = true
        if (change) garder()
    }

    /** Copie la photo actuelle de [id] si elle a changé ; vrai si le cache a changé. */
    private fun maj(id: String): Boolean {
        val photo = Depot.avatars[id]?.takeIf { File(it).isFile } ?: return false
        val copie = photos[id]
        if (photo == sources[id] && copie != null && File(copie).isFile) return false
        val d = dossier ?: return false
        return try {
            val h = MessageDigest.getInstance("SHA-1").digest(id.toByteArray()).joinToString("") { "%02x".format(it) }
            // A new name for each copy: images are cached by path, so a changed photo is read again.
            val dest = File(d.apply { mkdirs() }, "$h-${System.currentTimeMillis()}.img")
            File(photo).copyTo(dest, overwrite = true)
            copie?.let { File(it).delete() }
            photos[id] = dest.path; sources[id] = photo
            true
        } catch (_: Exception) {
            false
        }
    }
}
