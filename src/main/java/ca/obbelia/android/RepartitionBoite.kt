package ca.obbelia.android

/** La conversation reçue la plus récente dont l'aperçu porte un code de vérification, avec ce code. */
fun dernierCode(membres: List<Conv>): Pair<Conv, String>? =
    membres.sortedByDescending { it.time }.firstNotNullOfOrNull { c ->
        if (!c.fromMe) codeVerification(c.preview)?.let { c to it } else null
    }

/**
 * Répartit la boîte : les `nbEpingles` premières conversations d'abord, dans leur ordre, puis les
 * conversations et les rangées de groupe, triées par leur dernier message. La rangée des codes
 * passe en tête tant que codesEnHaut() le permet.
 */
fun repartir(
    visibles: List<Conv>, nbEpingles: Int, maintenant: Long,
    groupeDe: (Conv) -> GroupeAuto?,
): List<LigneBoite> {
    // A count beyond the list keeps every conversation pinned. A negative count makes take throw.
    val epingles = visibles.take(nbEpingles).map { LigneBoite.Conversation(it) }
    // Les autres se rangent par groupe, chaque rangée à la date de son dernier message.
    val parGroupe = LinkedHashMap<GroupeAuto, MutableList<Conv>>()
    val rangs = ArrayList<Pair<Long, LigneBoite>>()
    for (c in visibles.drop(nbEpingles)) {
        val g = groupeDe(c)
        if (g == null) rangs.add(c.time to LigneBoite.Conversation(c))
        else parGroupe.getOrPut(g) { ArrayList() }.add(c)
    }
    for ((g, membres) in parGroupe) {
        // 0 when no member's preview holds a code; codesEnHaut then decides with that.
        val tempsCode = if (g == GroupeAuto.CODES) dernierCode(membres)?.first?.time ?: 0L else 0L
        val maxTemps = if (g == GroupeAuto.CODES && codesEnHaut(tempsCode, maintenant)) {
            // Puts the codes row above every other row, just under the pinned ones.
            Long.MAX_VALUE
        } else {
            membres.maxOf { it.time }
        }
        rangs.add(maxTemps to LigneBoite.Rangee(g, membres.sortedByDescending { it.time }))
    }
    // The sort is stable, so on equal times single conversations stay ahead of group rows. Each
    // keeps its visible order.
    return epingles + rangs.sortedByDescending { (m, _) -> m }.map { (_, rangee) -> rangee }
}
