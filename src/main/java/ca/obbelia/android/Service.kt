package ca.obbelia.android

/**
 * Le réseau que Obbelia parle.
 *
 * Fournit à la fois des métadonnées STATIQUES (titre, couleur, préfixe)
 * et des propriétés CALCULÉES épurées des refus (reactions, creeGroupes).
 */
enum class Service(
    val titre: String,
    val court: String,
    val prefixe: String,
    val cle: String
) {
    SNAPCHAT("Snapchat", "Snapchat", "p:", "snapchat");

    /** Snapchat est marqué expérimental. */
    val experimental: Boolean
        get() = this == SNAPCHAT

    /** Vrai si le réseau accepte cette commande. */
    fun accepte(cmd: String): Boolean {
        // A command is accepted unless it is listed in REFUS, so any command not listed there
        // counts as accepted.
        return cmd !in REFUS
    }

    /** Vrai si le réseau accepte les réactions. */
    val reactions: Boolean
        get() = accepte("react")

    /** Vrai si le réseau accepte la création de groupes. */
    val creeGroupes: Boolean
        get() = accepte("create_group")

    /** Vrai si le réseau autorise un nouveau message direct. */
    val nouvelles: Boolean
        get() = accepte("new")

    /** Jaune Snapchat (#FFFC00). */
    val couleur: Long
        get() = 0xFFFFFC00L

    /** Plafond d'envoi : 25 Mo. */
    val limiteEnvoi: Long
        get() = 25L * 1024 * 1024

    companion object {

        /** Commandes que le réseau refuse. */
        private val REFUS = setOf(
            "react",
            "edit",
            "retirer", "unsend", "delete",
            "archive",
            "create_group",
            "typing",
            "note_set", "note_clear",
            "stories",
            "ignore"
        )

        /**
         * Every id maps to SNAPCHAT, because the argument is never read.
         */
        fun de(id: String): Service = SNAPCHAT

        fun deCle(cle: String): Service? {
            // The key must match exactly, and case counts. Returns null when no entry has this
            // key.
            return entries.firstOrNull { it.cle == cle }
        }

        fun prefixeDe(id: String): Service? {
            // Returns the first entry whose prefix begins the id, so "p:123" gives SNAPCHAT.
            // Returns null when none matches.
            return entries.firstOrNull { id.startsWith(it.prefixe) }
        }

        /**
         * Ordonne un ensemble de services selon une liste de clés.
         * Les services absents de la liste tombent à la fin (dans l'ordre de `parmi`).
         */
        fun ordonnes(ordre: List<String>, parmi: List<Service> = entries): List<Service> {
            val liste = ArrayList<Service>(parmi.size)
            for (s in ordre) {
                val service = deCle(s)
                // Unknown keys, keys not in parmi and repeated keys are skipped, so each service
                // is added at most once.
                if (service != null && service in parmi && service !in liste) liste.add(service)
            }
            for (s in parmi) {
                // Services that ordre does not name follow in parmi order. Duplicates in parmi
                // also collapse to one entry.
                if (s !in liste) liste.add(s)
            }
            return liste
        }
    }
}
