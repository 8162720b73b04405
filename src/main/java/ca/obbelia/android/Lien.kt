package ca.obbelia.android

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import javax.net.ssl.SSLSocket
import org.json.JSONObject

/** Un lien TLS vers un serveur Obbelia : des lignes JSON dans les deux sens. */
internal class Lien(private val socket: SSLSocket) {
    private val entree = BufferedReader(InputStreamReader(socket.inputStream, Charsets.UTF_8))
    private val sortie = BufferedWriter(OutputStreamWriter(socket.outputStream, Charsets.UTF_8))

    /** Écrit une ligne. Synchronisé : deux fils n'entremêlent jamais leurs trames. */
    @Synchronized
    fun ecrire(texte: String) {
        sortie.write(texte)
        sortie.write("\n")
        sortie.flush()
    }

    /** La ligne suivante, ou null à la fin du lien. */
    fun ligne(): String? = entree.readLine()

    /** La ligne suivante lue en JSON ; IOException à la fin du lien. */
    fun lire(): JSONObject = JSONObject(ligne() ?: throw IOException(t("connexion fermée")))

    /** Délai de lecture : sans rien reçu pendant [ms], la lecture échoue. */
    fun delai(ms: Int) { socket.soTimeout = ms }

    fun fermer() {
        try { socket.close() } catch (_: Exception) {}
    }
}

/** Un échec du lien. [empreinte] : le certificat a changé ; [refus] : le serveur a refusé
 *  (jeton, code). Dans ces deux cas, la connexion ne réessaie qu'une fois par minute. */
class ErreurLien(message: String, val empreinte: Boolean = false, val refus: Boolean = false) : IOException(message)
