package ca.obbelia.android

import android.content.Context
import org.json.JSONObject

/** Un serveur Obbelia jumelé : son adresse, l'empreinte épinglée de son certificat, le jeton
 *  de cet appareil (secret) et le nom sous lequel le serveur le connaît. */
data class ConfigServeur(
    val adresse: String,
    val empreinte: String,
    val jeton: String,
    val nomAppareil: String,
) {
    // The token is a secret: it never reaches a log through toString.
    override fun toString() = "ConfigServeur(adresse=$adresse, empreinte=$empreinte, nomAppareil=$nomAppareil)"

    companion object {
        private const val PREFS = "serveur"

        /** Le serveur personnel gardé, ou null (connexion directe). */
        fun lire(ctx: Context): ConfigServeur? {
            val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val adresse = p.getString("adresse", "") ?: ""
            val empreinte = p.getString("empreinte", "") ?: ""
            val jeton = p.getString("jeton", "") ?: ""
            if (adresse.isEmpty() || empreinte.length != 64 || jeton.isEmpty()) return null
            return ConfigServeur(adresse, empreinte, jeton, p.getString("nom_appareil", "") ?: "")
        }

        /** Garde [config] ; null efface tout (et le jeton avec). */
        fun garder(ctx: Context, config: ConfigServeur?) {
            val e = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear()
            if (config != null) e.putString("adresse", config.adresse).putString("empreinte", config.empreinte)
                .putString("jeton", config.jeton).putString("nom_appareil", config.nomAppareil)
            e.commit()
        }
    }
}

/** L'état du lien d'un autre serveur : branché ou non, et la dernière erreur. */
data class EtatLien(val connecte: Boolean, val erreur: String?)

/**
 * La connexion MCP du serveur, telle que sa réponse `{"mcp":{"id","ouvert","port","jeton","erreur"}}`
 * la décrit (actions : "etat", "ouvrir", "fermer", "regenerer"). [port] : le port du point MCP
 * ; [jeton] : le secret qui le protège ; [erreur] : pourquoi le port n'a pas pu s'ouvrir.
 */
data class EtatMcp(val ouvert: Boolean, val port: Int, val jeton: String, val erreur: String?) {
    /** L'adresse du point MCP sur l'hôte [hote] du serveur. */
    fun adresse(hote: String): String = "http://$hote:$port/mcp"

    companion object {
        fun lire(o: JSONObject): EtatMcp = EtatMcp(
            o.optBoolean("ouvert"), o.optInt("port"), o.optString("jeton"),
            o.optString("erreur").takeIf { it.isNotEmpty() },
        )
    }
}
