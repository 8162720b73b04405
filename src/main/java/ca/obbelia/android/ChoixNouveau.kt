package ca.obbelia.android

/**
 * Choix en cours pour une nouvelle conversation : filtre de service, mode
 * groupe et destinataires retenus (identifiant, nom).
 */
data class ChoixNouveau(
    val filtre: Service? = null,
    val groupe: Boolean = false,
    val choisis: List<Pair<String, String>> = emptyList(),
) {
    fun creeGroupes(s: Service): Boolean = s.creeGroupes

    /** Service du premier destinataire choisi, qui verrouille les autres. */
    val verrou: Service? get() = choisis.firstOrNull()?.first?.let(Service::de)

    fun pucePermise(s: Service): Boolean = verrou == null || s == verrou

    /**
     * Applique le filtre `s` ; si le groupe entamé n'est plus offert pour ce
     * service, il est quitté et les choix sont vidés.
     */
    fun avecFiltre(s: Service): ChoixNouveau {
        // A filter outside the locked service is ignored and the state is returned unchanged.
        if (!pucePermise(s)) return this
        val suivant = copy(filtre = s)
        return if (suivant.groupe && !suivant.groupeOffert)
            suivant.copy(groupe = false, choisis = emptyList()) else suivant
    }

    val groupeOffert: Boolean
        get() = filtre?.let { creeGroupes(it) } ?: false

    fun basculerGroupe(): ChoixNouveau = when {
        // Leaving group mode also clears every choice.
        groupe -> copy(groupe = false, choisis = emptyList())
        groupeOffert -> copy(groupe = true)
        else -> this
    }

    fun estChoisi(id: String): Boolean = choisis.any { it.first == id }

    fun basculer(id: String, nom: String): ChoixNouveau = when {
        estChoisi(id) -> copy(choisis = choisis.filterNot { it.first == id })
        // Adding needs a service that creates groups, the same service as the first choice, and
        // fewer than 50 choices; the filter then follows the added recipient's service.
        creeGroupes(Service.de(id)) && (verrou == null || verrou == Service.de(id))
            && choisis.size < 50 ->
            copy(filtre = Service.de(id), choisis = choisis + (id to nom))
        else -> this
    }

    fun montre(s: Service): Boolean = (filtre == null || filtre == s) && (!groupe || creeGroupes(s))

    /** Identifiants courts (sans leur préfixe). */
    val membres: List<String> get() = choisis.map { it.first.removePrefix(Service.de(it.first).prefixe) }

    /**
     * Needs group mode and at least two recipients.
     */
    val pret: Boolean get() = groupe && choisis.size >= 2
}
