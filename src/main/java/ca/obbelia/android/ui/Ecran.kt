package ca.obbelia.android.ui

/** Écrans de navigation de l'application. */
sealed interface Ecran {
    /**
     * Each data object has one instance, compares by identity and prints by name.
     */
    data object Serveur : Ecran
    data object Liste : Ecran
    data object Reglages : Ecran
}
