package ca.obbelia.android

/**
 * L'accueil d'un serveur : le lien ouvert, l'empreinte vue et le `nonce` de son bonjour.
 * Interne au module : [ouvrir] (Serveur.kt) le construit, la connexion et le jumelage le lisent.
 */
internal class Accueil(val lien: Lien, val empreinte: String, val nonce: String)
