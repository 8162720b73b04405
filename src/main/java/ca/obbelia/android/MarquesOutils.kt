package ca.obbelia.android

import org.json.JSONObject

/** « Cacher après » en jours : 0 (jamais) à 365. */
fun bornerJours(jours: Int): Int = jours.coerceIn(0, 365)

/** Le jeu de sons d'une conversation : "bulle", "bois", "verre" ou "aucun" ; autre chose donne "bulle". */
fun jeuSons(jeu: String?): String =
    if (jeu in listOf("bulle", "bois", "verre", "aucun")) jeu!! else "bulle"

/**
 * La sourdine de [id] tient-elle à [maintenant] ? L'échéance est en ms ; 0 est la sourdine posée
 * par le spam, sans fin (comme Long.MAX_VALUE, « jusqu'à ce que je la réactive »).
 */
fun sourdineActive(sourdine: Map<String, Long>, id: String, maintenant: Long): Boolean {
    val echeance = sourdine[id] ?: return false
    return echeance == 0L || echeance > maintenant
}

/** Garde les sourdines encore actives, aux ids valides ; au plus 5000. */
fun nettoyerSourdine(m: Map<String, Long>, maintenant: Long = System.currentTimeMillis()): Map<String, Long> =
    m.entries.filter { (k, v) -> idValide(k) && (v == 0L || v > maintenant) }
        .take(5000).associate { it.key to it.value }

/** Lit l'objet id → échéance ; les valeurs non numériques sont sautées. */
fun lireSourdine(o: JSONObject): Map<String, Long> = nettoyerSourdine(nombres(o))

/** Lit l'objet id → moment de la marque spam. */
fun lireSpam(o: JSONObject): Map<String, Long> = nettoyerSpam(nombres(o))

/** Garde les marques spam aux ids valides et aux moments positifs ou nuls ; au plus 5000. */
fun nettoyerSpam(m: Map<String, Long>): Map<String, Long> =
    m.entries.filter { (k, v) -> idValide(k) && v >= 0L }.take(5000).associate { it.key to it.value }

/** Les clés de service connues, sans doublon, dans leur ordre. */
fun nettoyerOrdreServices(l: List<String>): List<String> =
    l.filter { Service.deCle(it) != null }.distinct()

private fun idValide(id: String) = id.isNotEmpty() && id.toByteArray().size <= 512

private fun nombres(o: JSONObject): Map<String, Long> {
    val m = LinkedHashMap<String, Long>()
    for (k in o.keys()) (o.opt(k) as? Number)?.let { m[k] = it.toLong() }
    return m
}

/** Les conversations marquées spam (Réglages > Spam). */
object Spam {
    /** Les conversations marquées, de la plus récemment marquée à la plus ancienne. */
    val liste: List<Conv>
        get() = (Depot.convs.toList() + Depot.archives.toList())
            .filter { Marques.estSpam(it.id) }.distinctBy { it.id }
            .sortedByDescending { Marques.spam[it.id] ?: 0L }

    fun marquer(c: Conv) = Marques.marquerSpam(c.id)

    /** Supprime chez leur service toutes les conversations qui peuvent l'être ; les autres restent. */
    fun vider() {
        for (c in aViderSpam(liste).first) Depot.supprimer(c.id)
    }
}

/** Sépare les spams que « Vider le spam » peut supprimer de ceux qui restent. */
fun aViderSpam(liste: List<Conv>): Pair<List<Conv>, List<Conv>> = liste.partition { it.peutSupprimer }
