package ca.obbelia.android

/** L'entrée de la liste privée : son icône à part ouvre EcranPrive. */
class ActivitePrivee : MainActivity() {
    override val privee = true
}
