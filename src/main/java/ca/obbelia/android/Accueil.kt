package ca.obbelia.android

/**
 * Private to this file, so only code in Accueil.kt can build or read it.
 */
private class Accueil(val lien: Lien, val empreinte: String, val nonce: String)
