package ca.obbelia.android

/** État de livraison d'un message partant. */
enum class Coche { AUCUNE, ENVOI, ENVOYE, DISTRIBUE, LU, ECHEC }
