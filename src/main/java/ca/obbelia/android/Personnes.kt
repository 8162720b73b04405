package ca.obbelia.android

import org.json.JSONArray
import org.json.JSONObject

/** Fiche locale d'un contact : le nom et la photo choisis sur l'appareil ("" = aucun). */
data class ContactPerso(val nom: String = "", val photo: String = "")

/** Une personne : sa conversation [principal] et toutes ses conversations liées. */
data class Personne(val principal: String, val convs: List<String>)

/** Les personnes et le livret des refus (« pas la même personne »), tels que gardés et synchronisés. */
object Personnes {
    private const val MAX = 2000

    /** Lit `[{"principal": id, "convs": [ids]}]`, nettoyé. */
    fun lire(a: JSONArray?): List<Personne> {
        a ?: return emptyList()
        val l = (0 until a.length()).mapNotNull { i ->
            val o = a.optJSONObject(i) ?: return@mapNotNull null
            Personne(o.chaine("principal"), chaines(o.optJSONArray("convs")))
        }
        return nettoyer(l)
    }

    fun json(l: List<Personne>): JSONArray = JSONArray().also { a ->
        for (p in l) a.put(JSONObject().put("principal", p.principal).put("convs", JSONArray(p.convs)))
    }

    /**
     * Chaque conversation n'appartient qu'à une personne (la première qui la nomme) ; les ids
     * vides ou trop longs sont écartés ; une personne de moins de deux conversations disparaît ;
     * un principal vide prend la première conversation. Au plus 2000 personnes.
     */
    fun nettoyer(l: List<Personne>): List<Personne> {
        val vus = HashSet<String>()
        val out = ArrayList<Personne>()
        for (p in l) {
            // add() is false for an id already taken, so earlier persons keep their conversations.
            val convs = p.convs.filter { it.isNotEmpty() && it.toByteArray().size <= 512 && vus.add(it) }
            if (convs.size < 2) { vus.removeAll(convs.toSet()); continue }
            val principal = p.principal.takeIf { it.isNotEmpty() && it.toByteArray().size <= 512 } ?: convs.first()
            out.add(Personne(principal, convs))
            if (out.size >= MAX) break
        }
        return out
    }

    /** Union : les nôtres d'abord ; de l'autre côté ne reste que ce qu'elles ne couvrent pas. */
    fun unir(nous: List<Personne>, eux: List<Personne>): List<Personne> = nettoyer(nous + eux)

    /** Lit `[[a, b], …]`, nettoyé. */
    fun lireRefus(a: JSONArray?): List<Pair<String, String>> {
        a ?: return emptyList()
        val l = (0 until a.length()).mapNotNull { i ->
            val p = a.optJSONArray(i) ?: return@mapNotNull null
            p.optString(0, "") to p.optString(1, "")
        }
        return nettoyerRefus(l)
    }

    fun jsonRefus(l: List<Pair<String, String>>): JSONArray = JSONArray().also { a ->
        for ((x, y) in l) a.put(JSONArray().put(x).put(y))
    }

    /** Paires ordonnées (a < b), sans vide, sans doublon, au plus 5000. */
    fun nettoyerRefus(l: List<Pair<String, String>>): List<Pair<String, String>> =
        l.filter { (a, b) -> a.isNotEmpty() && b.isNotEmpty() && a != b }
            // Ordering each pair makes (a, b) and (b, a) the same refusal.
            .map { (a, b) -> if (a < b) a to b else b to a }
            .distinct().take(5000)
}
