package ca.obbelia.android

/** Ce qu'un geste fait. [cle] est l'identifiant stable de l'action. */
enum class ActionGeste(val cle: String) {
    /**
     * de matches these keys exactly, so renaming one makes saved keys fall back to the caller's
     * default.
     */
    REPONDRE("repondre"),
    ARCHIVER("archiver"),
    SUPPRIMER("supprimer"),
    RIEN("rien");

    companion object {
        /** L'action de la clé donnée, ou [defaut] si elle est absente ou inconnue. */
        fun de(cle: String?, defaut: ActionGeste): ActionGeste =
            entries.firstOrNull { it.cle == cle } ?: defaut
    }
}
