/*
 * Conv holds one conversation from the list and converts it to and from JSON. json() writes each
 * field under a snake_case key, and the companion's de reads the same keys back.
 */
package ca.obbelia.android

import org.json.JSONArray
import org.json.JSONObject

/** Une conversation de la liste. */
data class Conv(
    val id: String,
    val name: String,
    val preview: String,
    val fromMe: Boolean,
    val time: Long,
    val unread: Boolean,
    val group: Boolean,
    val color: String,
    val members: List<String>,
    val readOnly: Boolean,
    val archived: Boolean,
    val e2ee: Boolean,
    val number: String,
    val request: Boolean = false,
) {
    /**
     * Computed from id on each read and not stored, so it plays no part in equals, hashCode or
     * copy.
     */
    val service: Service get() = Service.de(id)

    /** Forme JSON de la conversation ; `request` n'y figure que s'il est vrai. */
    fun json(): JSONObject {
        val o = JSONObject()
            .put("id", id).put("name", name).put("preview", preview)
            .put("from_me", fromMe).put("time", time).put("unread", unread)
            .put("group", group).put("color", color)
            .put("members", JSONArray(members)).put("read_only", readOnly)
            .put("archived", archived).put("e2ee", e2ee).put("number", number)
        // When request is false the key is left out. de reads a missing key as false through
        // optBoolean, so a round trip keeps the value.
        if (request) o.put("request", true)
        return o
    }

    companion object {
        /**
         * Missing boolean keys become false and a missing time becomes 0, so a partial object
         * still builds a Conv.
         */
        fun de(o: JSONObject) = Conv(
            id = chaine(o, "id"), name = chaine(o, "name"),
            preview = chaine(o, "preview"), fromMe = o.optBoolean("from_me"),
            time = o.optLong("time"), unread = o.optBoolean("unread"),
            group = o.optBoolean("group"), color = chaine(o, "color"),
            members = chaines(o.optJSONArray("members")),
            readOnly = o.optBoolean("read_only"),
            archived = o.optBoolean("archived"),
            e2ee = o.optBoolean("e2ee"),
            number = chaine(o, "number"),
            request = o.optBoolean("request"),
        )
    }
}
