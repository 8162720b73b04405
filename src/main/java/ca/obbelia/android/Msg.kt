package ca.obbelia.android

import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Un message, avec sa forme JSON ([json]) et son décodage ([de]).
 */
data class Msg(
    val id: String,
    val conv: String,
    val text: String,
    val media: String,
    val fromMe: Boolean,
    val sender: String,
    val time: Long,
    val status: String,
    val kind: String,
    val tmpId: String,
    val attachments: List<Piece>,
    val reactions: List<Reaction>,
    /// Aperçu de lien (null si aucun).
    val apercu: LienApercu? = null,
    /// Ce message est une réponse à un des messages du compte.
    val replyToMe: Boolean = false,
    /// Identifiant de l'expéditeur, "" par défaut.
    val senderId: String = "",
    /// Ce message a été édité.
    val edited: Boolean = false,
) {
    /// Message local pas encore confirmé : son id est encore le tmpId.
    val local: Boolean get() = id == tmpId

    /**
     * Ce message local est l'écho de [m] : même tmpId, ou message de moi au même texte,
     * avec le même nombre de pièces, à moins de dix minutes d'écart.
     */
    fun localPour(m: Msg): Boolean {
        // Only an unconfirmed local message can be an echo, and only of a confirmed one, so two
        // local messages never match each other.
        if (!local || m.local) return false
        // An empty tmpId on m never counts as a match here, so blank ids fall through to the
        // content comparison.
        if (m.tmpId.isNotEmpty() && tmpId == m.tmpId) return true
        // The 600_000 ms window is ten minutes, strict, and abs makes it apply whichever message
        // is older.
        return m.fromMe && text == m.text && attachments.size == m.attachments.size &&
            abs(m.time - time) < 600_000
    }

    /// Forme JSON du message.
    fun json(): JSONObject {
        val o = JSONObject()
            .put("id", id).put("conv", conv).put("text", text).put("media", media)
            .put("from_me", fromMe).put("sender", sender).put("time", time)
            .put("status", status).put("kind", kind)
        // Optional keys are written only when they differ from their default, and a missing flag
        // reads back as false through optBoolean in de.
        if (tmpId.isNotEmpty()) o.put("tmp_id", tmpId)
        if (attachments.isNotEmpty()) o.put("attachments", JSONArray(attachments.map { it.json() }))
        if (reactions.isNotEmpty()) {
            o.put("reactions", JSONArray(reactions.map {
                JSONObject().put("emoji", it.emoji).put("sender", it.sender).put("from_me", it.fromMe)
            }))
        }
        apercu?.let { o.put("link_preview", it.json()) }
        if (replyToMe) o.put("reply_to_me", true)
        if (senderId.isNotEmpty()) o.put("sender_id", senderId)
        if (edited) o.put("edited", true)
        return o
    }

    /// Aperçu texte canonique du message.
    fun apercu(): String = apercuCanonique()

    companion object {
        /**
         * Décode un message depuis son JSON : un texte système traduit remplace `text`,
         * et les réactions sans emoji sont écartées.
         */
        fun de(o: JSONObject): Msg {
            val atts = o.optJSONArray("attachments")
            val reacts = o.optJSONArray("reactions")
            val sys = texteSysteme(o.chaine("system"))
            return Msg(
                id = o.chaine("id"), conv = o.chaine("conv"),
                text = sys ?: o.chaine("text"), media = o.chaine("media"),
                fromMe = o.optBoolean("from_me"), sender = o.chaine("sender"),
                time = o.optLong("time"), status = o.chaine("status"),
                kind = o.chaine("kind"), tmpId = o.chaine("tmp_id"),
                attachments = atts?.let { a -> (0 until a.length()).map { Piece.de(a.getJSONObject(it)) } }
                    ?: emptyList(),
                reactions = (0 until (reacts?.length() ?: 0)).map {
                    // The !! cannot fail, because when reacts is null the range is 0 until 0 and
                    // this lambda never runs.
                    val r = reacts!!.getJSONObject(it)
                    Reaction(r.chaine("emoji"), r.chaine("sender"), r.optBoolean("from_me"))
                }.filter { it.emoji.isNotEmpty() },
                apercu = LienApercu.de(o.optJSONObject("link_preview")),
                replyToMe = o.optBoolean("reply_to_me"),
                senderId = o.chaine("sender_id"),
                edited = o.optBoolean("edited"),
            )
        }
    }
}
