package ca.obbelia.android

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.security.MessageDigest
import org.json.JSONObject

/**
 * L'aperçu d'un lien : `link_preview` d'un message (fourni par le réseau) ou cherché par
 * Obbelia. Sa vignette : [image] (un fichier local), [imageUrl] (à télécharger) ou
 * [imageMedia] (une pièce à demander au pont).
 */
data class LienApercu(
    val url: String,
    val title: String,
    val description: String,
    val site: String,
    val image: String = "",
    val imageUrl: String = "",
    val imageMedia: Piece? = null,
) {
    /** Une carte sans aucune source d'image : Obbelia cherche la page pour la compléter. */
    val sansImage: Boolean get() = image.isEmpty() && imageUrl.isEmpty() && imageMedia == null

    /** Cette carte complétée par l'aperçu [c] cherché : son image, et ses textes là où
     *  celle-ci n'en a pas. Sans [c], la carte telle quelle. */
    fun completePar(c: LienApercu?): LienApercu = if (c == null) this else copy(
        url = url.ifBlank { c.url }, title = title.ifBlank { c.title },
        description = description.ifBlank { c.description }, site = site.ifBlank { c.site },
        image = c.image,
    )

    fun json(): JSONObject {
        val o = JSONObject().put("url", url).put("title", title).put("description", description).put("site", site)
        if (image.isNotEmpty()) o.put("image", image)
        if (imageUrl.isNotEmpty()) o.put("image_url", imageUrl)
        imageMedia?.let { o.put("image_media", it.json()) }
        return o
    }

    companion object {
        /** L'aperçu décrit par [o] ; null sans adresse ou sans titre ni description. */
        fun de(o: JSONObject?): LienApercu? {
            if (o == null) return null
            fun s(k: String) = o.optString(k).takeIf { o.opt(k) is String } ?: ""
            val a = LienApercu(
                s("url"), s("title"), s("description"), s("site"), s("image"), s("image_url"),
                o.optJSONObject("image_media")?.let { Piece.de(it) }?.takeIf { it.mediaId.isNotEmpty() },
            )
            return a.takeIf { it.url.isNotEmpty() && (it.title.isNotEmpty() || it.description.isNotEmpty()) }
        }
    }
}

/** Les adresses dans les textes, et les aperçus extraits des pages par Obbelia lui-même. */
object Liens {
    private const val DELAI_MS = 5000
    private const val PAGE_MAX = 512 * 1024
    private const val IMAGE_MAX = 8 * 1024 * 1024
    private val reLien = Regex("""(?i)(?<![\w@./-])(?:https?://|www\.)[^\s<>"]+""")
    private val reMeta = Regex("""(?is)<meta\b([^>]*)>""")
    private val reAttr = Regex("""(?s)([\w:-]+)\s*=\s*("([^"]*)"|'([^']*)'|([^\s"'>]+))""")
    private val reTitre = Regex("""(?is)<title[^>]*>(.*?)</title""")

    /** La première adresse web de [texte] (`www.…` devient `https://www.…`), sans la
     *  ponctuation qui la suit ; null s'il n'y en a pas. */
    fun premier(texte: String): String? {
        var u = reLien.find(texte)?.value ?: return null
        while (u.isNotEmpty() && (u.last() in ".,;:!?'…" || (u.last() == ')' && u.count { it == '(' } < u.count { it == ')' })))
            u = u.dropLast(1)
        if (u.startsWith("www.", ignoreCase = true)) u = "https://$u"
        return u.takeIf { it.substringAfter("://").isNotEmpty() }
    }

    /** Nom de cache d'une adresse : les 16 premiers octets (hex) de son SHA-256. */
    fun cle(src: String): String = hex(MessageDigest.getInstance("SHA-256").digest(src.toByteArray()).copyOf(16))

    /** GET borné : http(s) seulement, 5 s de connexion et de lecture, réponse 2xx. */
    private fun ouvrir(url: String, accepte: String): HttpURLConnection? {
        val u = URL(url)
        if (u.protocol != "http" && u.protocol != "https") return null
        val c = u.openConnection() as HttpURLConnection
        c.connectTimeout = DELAI_MS; c.readTimeout = DELAI_MS
        c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) Obbelia")
        c.setRequestProperty("Accept", accepte)
        if (c.responseCode !in 200..299) { c.disconnect(); return null }
        return c
    }

    /** Au plus [max] octets ; null si le flux en porte plus et que [entier] l'exige. */
    private fun lire(e: InputStream, max: Int, entier: Boolean): ByteArray? {
        val b = ByteArrayOutputStream()
        val tampon = ByteArray(16384)
        while (b.size() <= max) {
            val n = e.read(tampon)
            if (n < 0) return b.toByteArray()
            b.write(tampon, 0, n)
        }
        return if (entier) null else b.toByteArray().copyOf(max)
    }

    /** L'aperçu de la page [url] : titre, description, site et image (téléchargée dans
     *  [dossier]) de ses balises OpenGraph, à défaut son `<title>`. Null sans aperçu. Bloquant. */
    fun chercher(url: String, dossier: File): LienApercu? = try {
        val c = ouvrir(url, "text/html,application/xhtml+xml;q=0.9,*/*;q=0.5")
        if (c == null) null else try {
            val type = (c.contentType ?: "").lowercase()
            if (type.isNotEmpty() && "html" !in type) null else {
                val jeu = Regex("charset=\"?([\\w-]+)").find(type)?.groupValues?.get(1)
                    ?.let { runCatching { Charset.forName(it) }.getOrNull() } ?: Charsets.UTF_8
                val html = String(c.inputStream.use { lire(it, PAGE_MAX, false) } ?: ByteArray(0), jeu)
                balises(html, c.url.toString(), url, dossier)
            }
        } finally { c.disconnect() }
    } catch (_: Exception) { null }

    private fun balises(html: String, base: String, url: String, dossier: File): LienApercu? {
        val metas = HashMap<String, String>()
        for (m in reMeta.findAll(html)) {
            val attrs = reAttr.findAll(m.groupValues[1]).associate { a ->
                a.groupValues[1].lowercase() to entites(a.groupValues.drop(3).firstOrNull { it.isNotEmpty() } ?: "")
            }
            val nom = (attrs["property"] ?: attrs["name"])?.lowercase() ?: continue
            val contenu = attrs["content"]?.trim() ?: continue
            if (contenu.isNotEmpty()) metas.putIfAbsent(nom, contenu)
        }
        fun m(vararg noms: String) = noms.firstNotNullOfOrNull { metas[it] } ?: ""
        val titre = m("og:title", "twitter:title").ifEmpty {
            reTitre.find(html)?.groupValues?.get(1)?.let(::entites)?.replace(Regex("\\s+"), " ")?.trim() ?: ""
        }
        val description = m("og:description", "twitter:description", "description")
        if (titre.isEmpty() && description.isEmpty()) return null
        val src = m("og:image", "og:image:url", "twitter:image")
        val image = if (src.isEmpty()) null
            else runCatching { image(URL(URL(base), src).toString(), File(dossier, "${cle(url)}.jpg")) }.getOrNull()
        return LienApercu(url, titre, description, m("og:site_name"), image ?: "")
    }

    /** Les entités HTML courantes d'un texte de balise. */
    private fun entites(s: String): String = if ('&' !in s) s else
        Regex("&(#x[0-9a-fA-F]+|#[0-9]+|amp|lt|gt|quot|apos|nbsp);").replace(s) { r ->
            when (val e = r.groupValues[1]) {
                "amp" -> "&"; "lt" -> "<"; "gt" -> ">"; "quot" -> "\""; "apos" -> "'"; "nbsp" -> " "
                else -> (if (e[1] == 'x') e.drop(2).toIntOrNull(16) else e.drop(1).toIntOrNull())
                    ?.let { runCatching { String(Character.toChars(it)) }.getOrNull() } ?: r.value
            }
        }

    /** Télécharge l'image [src] (8 Mio au plus) dans [fichier] ; son chemin, ou null. Bloquant. */
    fun image(src: String, fichier: File): String? {
        if (fichier.isFile) return fichier.path
        return try {
            val c = ouvrir(src, "image/*") ?: return null
            try {
                if (!(c.contentType ?: "image/").startsWith("image/")) return null
                val octets = c.inputStream.use { lire(it, IMAGE_MAX, true) } ?: return null
                if (octets.isEmpty()) return null
                fichier.parentFile?.mkdirs()
                val tmp = File(fichier.path + ".part")
                tmp.writeBytes(octets)
                if (tmp.renameTo(fichier)) fichier.path else { tmp.delete(); null }
            } finally { c.disconnect() }
        } catch (_: Exception) { null }
    }
}
