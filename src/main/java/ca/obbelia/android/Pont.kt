package ca.obbelia.android

import org.json.JSONArray
import org.json.JSONObject

/** L'état d'un pont, tel que ses nouvelles `state` l'annoncent. */
enum class Etat(private val fr: String) {
    DEMARRAGE("Démarrage"),
    NON_ASSOCIE("Non connecté"),
    ASSOCIATION("Association"),
    CONNEXION("Connexion…"),
    RECONNEXION("Reconnexion…"),
    PRET("Connecté"),
    TELEPHONE_HORS_LIGNE("Téléphone hors ligne"),
    ARRETE("Pont arrêté");

    /** En mots, dans la langue de l'interface. */
    val texte: String get() = t(fr)

    companion object {
        /** L'état que dit [texte] ; un texte inconnu laisse l'état [avant]. */
        fun de(texte: String, avant: Etat): Etat = when (texte) {
            "unpaired" -> NON_ASSOCIE
            "pairing" -> ASSOCIATION
            "connecting" -> CONNEXION
            "reconnecting" -> RECONNEXION
            "ready" -> PRET
            "phone_offline" -> TELEPHONE_HORS_LIGNE
            else -> avant
        }
    }
}

/** Le pont d'un réseau : il reçoit les commandes et rend ses nouvelles à qui l'a lancé. */
interface Pont {
    fun envoyer(v: JSONObject)
    fun arreter()
    fun vivant(): Boolean
}

/** Un réseau servi par un serveur Obbelia : abonné au service [cle] de [connexion], il remet
 *  ses nouvelles à [surEvenement] (sur le fil de la connexion). */
class PontDistant(
    private val cle: String,
    private val connexion: ConnexionServeur,
    surEvenement: (JSONObject) -> Any?,
) : Pont {
    @Volatile private var arrete = false

    init { connexion.abonner(cle) { surEvenement(it) } }

    override fun envoyer(v: JSONObject) { if (!arrete) connexion.envoyer(cle, v) }

    /** Le pont appartient au serveur : arrêter ne fait que se désabonner. */
    override fun arreter() {
        if (arrete) return
        arrete = true
        connexion.desabonner(cle)
    }

    override fun vivant(): Boolean = !arrete && !connexion.ferme
}

/**
 * Préfixe, dans une nouvelle du pont de [service], les ids qu'il envoie nus : `conv`, `media_id`
 * à toute profondeur, et `id` dans `item`/`items` (conversations, messages, résultats). Les
 * utilisateurs (`users`) gardent leurs ids : `add_friend` les renvoie tels quels.
 */
fun prefixerMeta(v: JSONObject, service: Service) {
    if (v.optString("ev") == "users") return
    val p = service.prefixe
    fun ids(x: Any?, dansItem: Boolean) {
        when (x) {
            is JSONObject -> for (k in x.keys().asSequence().toList()) {
                val valeur = x.opt(k)
                val cle = k == "conv" || k == "media_id" || (dansItem && k == "id")
                if (cle && valeur is String && valeur.isNotEmpty() && !valeur.startsWith(p)) x.put(k, p + valeur)
                else ids(valeur, k == "item" || k == "items")
            }
            is JSONArray -> for (i in 0 until x.length()) ids(x.opt(i), dansItem)
        }
    }
    ids(v, false)
}

/** Retire d'une commande les préfixes de `conv`, `media_id`, `msg` et `id` ; rend le réseau
 *  qu'ils désignent, ou null si aucun n'en porte. */
fun deprefixerMeta(v: JSONObject): Service? {
    var service: Service? = null
    for (k in listOf("conv", "media_id", "msg", "id", "before")) {
        val s = v.opt(k) as? String ?: continue
        val sv = Service.prefixeDe(s) ?: continue
        v.put(k, s.removePrefix(sv.prefixe))
        service = sv
    }
    return service
}
