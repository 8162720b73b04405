package ca.obbelia.android

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Un autre serveur connu, gardé dans les préférences : sa configuration, son nom, les
 * listes [offerts] et [routes], et [nouveau].
 */
data class AutreServeur(
    val config: ConfigServeur,
    val nom: String,
    val offerts: List<String>,
    val routes: List<String>,
    val nouveau: Boolean = false,
) {
    /**
     * Identity is the fingerprint alone, so two entries with different addresses but the same
     * fingerprint count as one server.
     */
    val id: String get() = config.empreinte

    fun json(): JSONObject = JSONObject()
        .put("adresse", config.adresse)
        .put("empreinte", config.empreinte)
        .put("jeton", config.jeton)
        .put("nom_appareil", config.nomAppareil)
        .put("nom", nom)
        .put("offerts", JSONArray(offerts))
        .put("routes", JSONArray(routes))
        .put("nouveau", nouveau)

    companion object {
        private const val PREFS = "serveurs_autres"
        private const val CLE = "liste"

        /** Le serveur décrit par [o], ou null s'il manque l'adresse, le jeton ou une empreinte de 64 caractères. */
        fun de(o: JSONObject): AutreServeur? {
            val adresse = o.optString("adresse")
            val empreinte = o.optString("empreinte")
            val jeton = o.optString("jeton")
            // A missing device name is not a reason to reject; optString turns it into an empty
            // string.
            if (adresse.isEmpty() || empreinte.length != 64 || jeton.isEmpty()) return null
            val config = ConfigServeur(adresse, empreinte, jeton, o.optString("nom_appareil"))
            // An empty name is replaced here, so reading and then saving stores the default name.
            val nom = o.optString("nom").ifEmpty { Routage.nomParDefaut(adresse) }
            fun liste(cle: String): List<String> =
                o.optJSONArray(cle)?.let { a -> (0 until a.length()).map(a::optString).filter { it.isNotEmpty() } }
                    ?: emptyList()
            return AutreServeur(config, nom, liste("offerts"), liste("routes"), o.optBoolean("nouveau"))
        }

        /** Les serveurs gardés — vide si rien ne l'est. */
        fun lire(ctx: Context): List<AutreServeur> {
            val texte = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(CLE, "[]") ?: "[]"
            return lireJson(texte)
        }

        /** Garder cette liste ; une liste vide efface tout. */
        fun garder(ctx: Context, liste: List<AutreServeur>) {
            val editeur = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            // clear wipes the whole preferences file, not only CLE; lire then falls back to "[]".
            if (liste.isEmpty()) editeur.clear() else editeur.putString(CLE, ecrireJson(liste))
            // commit blocks until the write is done; its success result is not checked.
            editeur.commit() // synchrone
        }

        /** Les serveurs lus d'un texte JSON, sans doublon d'identifiant ; vide si le texte est illisible. */
        fun lireJson(texte: String): List<AutreServeur> = try {
            val tableau = JSONArray(texte)
            // Invalid entries are skipped one by one. Only text that is not a JSON array yields an
            // empty list.
            val lus = (0 until tableau.length()).mapNotNull { tableau.optJSONObject(it)?.let(::de) }
            // distinctBy keeps the first entry for each fingerprint and drops later ones.
            lus.distinctBy { it.id } // un seul serveur par identifiant
        } catch (_: Exception) {
            emptyList()
        }

        /** Le texte JSON d'une liste de serveurs, inverse de [lireJson]. */
        fun ecrireJson(liste: List<AutreServeur>): String =
            JSONArray(liste.map(AutreServeur::json)).toString()
    }
}
