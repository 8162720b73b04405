// Stand-in for the Obbelia release site that MiseAJour reads: serves the update description (version.json) and the update file on a port of this machine.
package ca.obbelia.misesajour

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest

/** Nom du fichier servi à côté de la description. */
const val NOM_FICHIER = "obbelia.apk"

/**
 * La source des mises à jour : `GET /version.json` décrit la version publiée, `GET /obbelia.apk`
 * sert son [fichier]. [sha256] est l'empreinte annoncée : null annonce celle du fichier, un test
 * peut en annoncer une autre. [certificat] est l'empreinte SHA-256 du certificat qui signe.
 */
class SourceMisesAJour(
    @Volatile var versionCode: Long,
    @Volatile var versionName: String,
    @Volatile var fichier: ByteArray,
    @Volatile var certificat: String,
    @Volatile var notes: String = "",
    @Volatile var notesEn: String = "",
    @Volatile var sha256: String? = null,
) {
    private var serveur: HttpServer? = null

    val port: Int get() = serveur?.address?.port ?: 0
    /** L'adresse à mettre dans le réglage de l'app (MiseAJour.CLE_ADRESSE). */
    val adresse: String get() = "http://127.0.0.1:$port/"

    /** Écoute sur [port] de 127.0.0.1 (0 : un port libre). */
    fun demarrer(port: Int = 0): SourceMisesAJour {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { ech ->
            val corps = when (ech.requestURI.path) {
                "/version.json" -> description().toByteArray(Charsets.UTF_8)
                "/$NOM_FICHIER" -> fichier
                else -> null
            }
            try {
                if (corps == null) ech.sendResponseHeaders(404, -1)
                else {
                    ech.responseHeaders.add("Content-Type",
                        if (corps === fichier) "application/vnd.android.package-archive" else "application/json")
                    ech.sendResponseHeaders(200, if (corps.isEmpty()) -1 else corps.size.toLong())
                    ech.responseBody.write(corps)
                }
            } finally { ech.close() }
        }
        s.start()
        serveur = s
        return this
    }

    fun arreter() {
        serveur?.stop(0)
        serveur = null
    }

    /** La description, calculée de l'état courant. */
    fun description(): String {
        val f = fichier
        return "{" + listOf(
            "\"versionCode\":$versionCode",
            "\"versionName\":${json(versionName)}",
            "\"notes\":${json(notes)}",
            "\"notes_en\":${json(notesEn)}",
            "\"taille\":${f.size}",
            "\"fichier\":${json(NOM_FICHIER)}",
            "\"sha256\":${json(sha256 ?: hexSha256(f))}",
            "\"certificat\":${json(certificat)}",
        ).joinToString(",") + "}"
    }
}

fun hexSha256(b: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

private fun json(s: String): String = buildString {
    append('"')
    for (c in s) when {
        c == '"' || c == '\\' -> append('\\').append(c)
        c < ' ' -> append("\\u%04x".format(c.code))
        else -> append(c)
    }
    append('"')
}

/**
 * `SourceMisesAJourKt [port] [fichier] [versionCode] [versionName] [certificat]` : sert une version
 * jusqu'à l'arrêt (Ctrl-C). Par défaut : le port 47900, un petit fichier, la version 2 « 2.0 », et
 * l'empreinte du certificat de signature passée en cinquième argument (64 chiffres hexadécimaux).
 */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 47900
    val fichier = args.getOrNull(1)?.let { File(it).readBytes() } ?: "Obbelia 2.0 (fichier de démonstration)".toByteArray()
    val code = args.getOrNull(2)?.toLong() ?: 2L
    val nom = args.getOrNull(3) ?: "2.0"
    val certificat = args.getOrNull(4) ?: hexSha256("obbelia".toByteArray())
    val s = SourceMisesAJour(code, nom, fichier, certificat, notes = "Version $nom.", notesEn = "Version $nom.").demarrer(port)
    println("Source des mises à jour : ${s.adresse}version.json (versionCode $code, ${fichier.size} octets)")
}
