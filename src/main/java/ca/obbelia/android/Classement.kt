package ca.obbelia.android

/** Les rangées automatiques de la boîte ; [cle] suit les préférences `groupe_…` et les corrections. */
enum class GroupeAuto(val cle: String) {
    CODES("codes"), PROMOS("promos"), RDV("rdv"), ARGENT("argent"), AVIS("avis"),
}

/** Ce qu'est un texte reçu, et la rangée où il mène (null : message ordinaire). */
enum class SorteMessage(val groupe: GroupeAuto?) {
    CODE(GroupeAuto.CODES), PROMO(GroupeAuto.PROMOS), RDV(GroupeAuto.RDV),
    ARGENT(GroupeAuto.ARGENT), AVIS(GroupeAuto.AVIS), ORDINAIRE(null),
}

// French and English cues, matched case-insensitively anywhere in the text.
private val MOTS_CODE = Regex("(?i)code|v[ée]rif|verify|otp|mot de passe|password|passcode|\\bpin\\b|2fa|connexion|login|sign.?in")
private val CHIFFRES_CODE = Regex("(?<!\\d)(?<!\\d-)(\\d{3}[ -]\\d{3}|\\d{4,8})(?!-?\\d)")
private val MOTS = listOf(
    SorteMessage.PROMO to Regex("(?i)promo|rabais|soldes|\\d ?% (de rabais|off)|coupon|r[ée]duction|offre|\\bdeal|\\bsale\\b|d[ée]sabonn|unsubscribe|\\bstop\\b|gratuit|free shipping|black friday"),
    SorteMessage.ARGENT to Regex("(?i)virement|d[ée]p[ôo]t|achat|\\bsolde\\b|\\bpaie\\b|paiement|payment|transfer|deposit|purchase|balance|interac|rembours|refund|\\$ ?\\d|\\d ?\\$"),
    SorteMessage.RDV to Regex("(?i)rendez-vous|\\brdv\\b|appointment|rappel|reminder|r[ée]servation|booking|confirm"),
    SorteMessage.AVIS to Regex("(?i)livraison|livrée?s?(?!\\p{L})|colis|facture|alerte|alert\\b|deliver|package|parcel|invoice|\\bbill\\b|exp[ée]di[ée]|shipped|commande|\\border"),
)

/** Le code de vérification d'un texte (chiffres seuls), ou null s'il n'en porte pas. */
fun codeVerification(texte: String): String? {
    if (!MOTS_CODE.containsMatchIn(texte)) return null
    val trouves = CHIFFRES_CODE.findAll(texte).map { it.value.filter(Char::isDigit) }.toList()
    // A six-digit code is the usual form, so it wins over another number in the same text.
    return trouves.firstOrNull { it.length == 6 } ?: trouves.firstOrNull()
}

/** La sorte d'un texte : un code d'abord, puis promo, argent, rendez-vous, avis, sinon ordinaire. */
fun sorteMessage(texte: String): SorteMessage {
    if (codeVerification(texte) != null) return SorteMessage.CODE
    return MOTS.firstOrNull { it.second.containsMatchIn(texte) }?.first ?: SorteMessage.ORDINAIRE
}

private val NOM_AUTOMATE = Regex("(?i)no-?reply|\\bteam\\b|[ée]quipe|\\bservice\\b|\\bsupport\\b|\\binfo\\b|\\balertes?\\b")

/** Vrai si l'expéditeur a l'air d'un automate : numéro court, nom en chiffres, nom tout en capitales d'un mot, ou nom de service. */
fun expediteurAutomate(nom: String, numero: String): Boolean {
    val n = nom.trim()
    val court = Regex("\\d{3,6}")
    return court.matches(numero.trim()) || court.matches(n) ||
        (n.length >= 3 && ' ' !in n && n.any(Char::isLetter) && n == n.uppercase()) ||
        NOM_AUTOMATE.containsMatchIn(n)
}

/**
 * Ce que le classement sait d'une conversation : [connu] (expéditeur connu ailleurs), [automate]
 * (voir [expediteurAutomate]), [exclue] (hors classement ou liée à un contact), [ecrit] (on y a
 * écrit), et les sortes des dernières bulles reçues.
 */
data class EntreeGroupe(
    val connu: Boolean,
    val automate: Boolean,
    val exclue: Boolean,
    val ecrit: Boolean,
    val sortes: List<SorteMessage>,
)

/**
 * La rangée d'une conversation, ou null. Une conversation où l'on a écrit, exclue ou connue n'est
 * jamais rangée ; celle d'une personne ne l'est que si toutes ses bulles sont automatiques. La
 * sorte la plus fréquente gagne, la plus récente à égalité.
 */
fun classer(e: EntreeGroupe): GroupeAuto? {
    if (e.connu || e.exclue || e.ecrit) return null
    val speciales = e.sortes.filter { it.groupe != null }
    if (speciales.isEmpty()) return null
    if (!e.automate && speciales.size < e.sortes.size) return null
    val comptes = speciales.groupingBy { it }.eachCount()
    val max = comptes.values.max()
    return speciales.last { comptes[it] == max }.groupe
}

/** Une correction à la main : [groupe] imposé (null : ne pas regrouper), ou refusé si [pas]. */
data class Correction(val groupe: GroupeAuto?, val pas: Boolean = false)

/** Lit une correction : une clé de groupe, "aucun", ou "pas_" + une clé ; null si illisible. */
fun lireCorrection(valeur: String): Correction? {
    if (valeur == "aucun") return Correction(null)
    val cle = valeur.removePrefix("pas_")
    val g = GroupeAuto.entries.firstOrNull { it.cle == cle } ?: return null
    return Correction(g, pas = cle != valeur)
}

/** Le groupe retenu : la correction l'emporte sur le classement ; « pas_x » n'écarte que x. */
fun groupeFinal(correction: String?, classe: GroupeAuto?): GroupeAuto? {
    val c = correction?.let(::lireCorrection) ?: return classe
    return if (c.pas) classe.takeIf { it != c.groupe } else c.groupe
}

/** La rangée des codes reste en tête dix minutes après le dernier code reçu. */
fun codesEnHaut(tempsCode: Long, maintenant: Long): Boolean =
    tempsCode > 0L && maintenant - tempsCode < 10 * 60_000L

/** Une ligne de la boîte : une conversation seule, ou la rangée d'un groupe automatique. */
sealed class LigneBoite {
    data class Conversation(val conv: Conv) : LigneBoite()
    data class Rangee(val groupe: GroupeAuto, val membres: List<Conv>) : LigneBoite()
}
