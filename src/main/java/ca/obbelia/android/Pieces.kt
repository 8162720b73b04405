package ca.obbelia.android

import org.json.JSONArray
import org.json.JSONObject

/** Une pièce jointe d'un message : média à télécharger par [mediaId] et [key]. */
data class Piece(
    val mediaId: String,
    val key: String,
    val mime: String,
    val name: String,
    val size: Long,
    val width: Long,
    val height: Long,
) {
    /** Forme JSON, aux clés du pont. */
    fun json(): JSONObject = JSONObject()
        .put("media_id", mediaId).put("key", key).put("mime", mime).put("name", name)
        .put("size", size).put("width", width).put("height", height)

    companion object {
        /** Missing numbers read as 0 and missing strings as "". */
        fun de(o: JSONObject) = Piece(
            o.chaine("media_id"), o.chaine("key"), o.chaine("mime"), o.chaine("name"),
            o.optLong("size"), o.optLong("width"), o.optLong("height"),
        )
    }
}

/** Une réaction : l'émoji, son auteur, et si c'est la mienne. */
data class Reaction(val emoji: String, val sender: String, val fromMe: Boolean)

/** Quelqu'un écrit : son nom, et depuis quand (ms). */
data class Ecrit(val nom: String, val depuis: Long)

/** Un membre de la mosaïque d'un groupe : nom, couleur "#RRGGBB", photo locale ou null. */
data class MembreMosaique(val nom: String, val couleur: String, val photo: String?) {
    companion object {
        /** Les membres d'un événement `avatars_groupe` ; les entrées qui ne sont pas des objets sont sautées. */
        fun liste(a: JSONArray?): List<MembreMosaique> {
            a ?: return emptyList()
            return (0 until a.length()).mapNotNull { i ->
                val o = a.optJSONObject(i) ?: return@mapNotNull null
                // The photo comes as a local path, like the "avatar" event's; an empty one means none.
                val photo = o.chaine("path").ifEmpty { o.chaine("photo") }
                MembreMosaique(o.chaine("name"), o.chaine("color"), photo.ifEmpty { null })
            }
        }
    }
}

/**
 * Faut-il demander ce média au pont ? Non s'il n'a pas d'id, s'il est local, déjà là, déjà
 * demandé ou déjà en échec (on ne réessaie que sur demande).
 */
fun aDemanderMedia(id: String, deja: Boolean, demande: Boolean, echec: Boolean): Boolean =
    id.isNotEmpty() && !id.startsWith("local:") && !deja && !demande && !echec
