package ca.obbelia.android

object Routage {
    /** Le serveur de [autres] qui sert [s] : [s] est dans ses routes ET dans ce qu'il offre.
     *  Null s'il n'y en a aucun. */
    fun serveurDe(s: Service, autres: List<AutreServeur>): AutreServeur? =
        autres.firstOrNull { it.routes.contains(s.cle) && it.offerts.contains(s.cle) }

    /** Le serveur qui sert la conversation [id], s'il y en a un. */
    fun serveurDeConv(id: String, autres: List<AutreServeur>): AutreServeur? =
        serveurDe(Service.de(id), autres)

    /** Allume ([oui]) ou coupe le routage de [cle] vers le serveur [id]. Au plus UN
     *  serveur par service : l'allumer chez [id] le retire de tous les autres. */
    fun router(
        autres: List<AutreServeur>,
        id: String,
        cle: String,
        oui: Boolean,
    ): List<AutreServeur> = autres.map { s ->
        when {
            s.id == id && oui -> s.copy(
                routes = if (cle in s.routes) s.routes else s.routes + cle
            )
            cle in s.routes && (s.id == id || oui) -> s.copy(routes = s.routes - cle)
            else -> s
        }
    }

    /** Le routage initial d'un enrôlement : les services connus que l'autre offre, moins
     *  ceux que le PRINCIPAL sert déjà et ceux qu'un autre serveur route déjà (un service
     *  a un seul chemin). Ordre de l'offre préservé. */
    fun routesInitiales(
        offerts: List<String>,
        principaux: List<String>,
        autres: List<AutreServeur>,
    ): List<String> = offerts.distinct().filter { cle ->
        Service.deCle(cle) != null
            && cle !in principaux
            && autres.none { cle in it.routes }
    }

    /** Ce qui s'affiche dans Services : ceux de [base], plus tout ce qui vient d'un autre,
     *  dans l'ordre du catalogue. */
    fun servicesVisibles(base: List<Service>, autres: List<AutreServeur>): List<Service> =
        Service.entries.filter { it in base || serveurDe(it, autres) != null }

    /** Ce qu'un autre serveur PEUT offrir, dans l'ordre du catalogue : ce qu'il déclare,
     *  et qu'on sait rendre. */
    fun routables(a: AutreServeur): List<Service> =
        Service.entries.filter { it.cle in a.offerts }

    /** Nom proposé par défaut : l'hôte de l'adresse, ou l'adresse elle-même si elle ne
     *  se lit pas. */
    fun nomParDefaut(adresse: String): String =
        try { hotePort(adresse).first } catch (_: Exception) { adresse.trim() }
}
