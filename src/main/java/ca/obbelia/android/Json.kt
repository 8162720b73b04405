package ca.obbelia.android

import org.json.JSONArray
import org.json.JSONObject

/** La chaîne d'une clé ; "" si la clé manque ou vaut JSON null. */
fun chaine(o: JSONObject?, cle: String): String =
    if (o == null || o.isNull(cle)) "" else o.optString(cle, "")

/** Forme d'appel `o.chaine("id")` de [chaine]. */
@JvmName("chaineDe")
fun JSONObject.chaine(cle: String): String = chaine(this, cle)

/** Les chaînes d'un tableau, dans l'ordre ; les valeurs qui n'en sont pas sont sautées, null donne une liste vide. */
fun chaines(a: JSONArray?): List<String> =
    if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.opt(it) as? String }

/** Forme d'appel `a.chaines()` de [chaines]. */
@JvmName("chainesDe")
fun JSONArray?.chaines(): List<String> = chaines(this)
