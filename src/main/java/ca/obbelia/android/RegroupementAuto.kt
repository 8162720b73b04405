package ca.obbelia.android

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Les regroupements automatiques de la boîte, chacun allumé ou éteint, enregistrés dans les préférences. */
object RegroupementAuto {
    private const val PREFS = "affichage"

    var codes by mutableStateOf(false); private set
    var promos by mutableStateOf(false); private set
    var rdv by mutableStateOf(false); private set
    var argent by mutableStateOf(false); private set
    var avis by mutableStateOf(false); private set
    fun actif(g: GroupeAuto) = when (g) {
        GroupeAuto.CODES -> codes
        GroupeAuto.PROMOS -> promos
        GroupeAuto.RDV -> rdv
        GroupeAuto.ARGENT -> argent
        GroupeAuto.AVIS -> avis
    }

    /**
     * Lets groupeActif skip classification entirely when every group is off.
     */
    val unActif get() = codes || promos || rdv || argent || avis

    /** Relit les choix de regroupement enregistrés. */
    fun charger(ctx: Context) {
        val p = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        codes = p.getBoolean("groupe_codes", false)
        promos = p.getBoolean("groupe_promos", false)
        // Read before rdv and argent, because their missing keys fall back on it. Read later, they
        // would take the old in-memory avis instead.
        avis = p.getBoolean("groupe_avis", false)
        // rdv et argent reprennent par défaut la valeur de l'avis
        rdv = p.getBoolean("groupe_rdv", avis)
        argent = p.getBoolean("groupe_argent", avis)
    }

    /** Allume ou éteint un regroupement et enregistre le choix. */
    fun choisir(ctx: Context, g: GroupeAuto, oui: Boolean) {
        when (g) {
            GroupeAuto.CODES -> codes = oui
            GroupeAuto.PROMOS -> promos = oui
            GroupeAuto.RDV -> rdv = oui
            GroupeAuto.ARGENT -> argent = oui
            GroupeAuto.AVIS -> avis = oui
        }
        // charger reads fixed keys such as groupe_avis, so this write only reaches them when g.cle
        // matches that suffix.
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("groupe_${g.cle}", oui).apply()
    }

    /** Cache des sortes déjà calculées, en ordre d'accès et borné à 4000 textes. */
    private val sortesVues = object : LinkedHashMap<String, SorteMessage>(256, 0.75f, true) {
        // This runs after each insert. With access order, the least recently read text is dropped,
        // so the cache never holds more than 4000 entries.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, SorteMessage>?) =
            size > 4000
    }
    /**
     * An access-ordered map changes even on reads, so every lookup takes the lock. sorteMessage
     * runs inside it, and other callers wait.
     */
    fun sorte(texte: String): SorteMessage =
        synchronized(sortesVues) { sortesVues.getOrPut(texte) { sorteMessage(texte) } }

    /** Vrai si la conversation est liée à un contact ou à une personne marquée. */
    fun contact(c: Conv) = contactPerso(c) != null ||
        Marques.personnes.any { c.id in it.convs }

    /** Conversations exclues du regroupement : hors classement ou liées à un contact. */
    fun exclue(c: Conv): Boolean =
        c.group || Marques.estFavori(c.id) || Marques.estDansHead(c.id) ||
            Marques.estEpinglee(c.id) || Marques.estPrivee(c.id) ||
            Marques.estSpam(c.id) || contact(c)

    /**
     * L'entrée de classement d'une conversation : expéditeur, exclusion, présence d'un message de
     * notre part, et sortes des dix dernières bulles reçues (ou de l'aperçu s'il n'y en a pas).
     */
    fun entree(c: Conv, msgs: List<Msg>? = Depot.messages[c.id]): EntreeGroupe {
        // Only received, non-blank bubbles give sortes. The preview is used only when its last
        // message was not ours.
        val bulles = (msgs ?: emptyList()).filter { !it.fromMe && it.text.isNotBlank() }
        val recents = bulles.takeLast(10)
        val sortes = when {
            recents.isNotEmpty() -> recents.map { sorte(it.text) }
            !c.fromMe && c.preview.isNotBlank() -> listOf(sorte(c.preview))
            else -> emptyList()
        }
        return EntreeGroupe(
            false,
            expediteurAutomate(c.name, c.number),
            exclue(c),
            c.fromMe || (msgs ?: emptyList()).any { it.fromMe },
            sortes,
        )
    }

    /** Conversations jamais classées automatiquement : groupes, favorites, en tête, épinglées, privées, spam. */
    fun horsClassement(c: Conv): Boolean =
        c.group || Marques.estFavori(c.id) || Marques.estDansHead(c.id) ||
            Marques.estEpinglee(c.id) || Marques.estPrivee(c.id) || Marques.estSpam(c.id)

    /** Le groupe automatique de la conversation, ou null si elle est hors classement. */
    fun groupe(c: Conv): GroupeAuto? {
        // Contact-linked conversations are not stopped here. They go on to classer with the
        // exclusion flag set in their entry.
        if (horsClassement(c)) return null
        return groupeFinal(Marques.groupeAuto(c.id), classer(entree(c)))
    }

    /** Le groupe de la conversation s'il est allumé, sinon null. */
    fun groupeActif(c: Conv): GroupeAuto? = if (!unActif) null else groupe(c)?.takeIf { actif(it) }

    /** Vrai si la conversation tombe dans le groupe des promos allumé. */
    fun promo(c: Conv?) = actif(GroupeAuto.PROMOS) &&
        c != null && groupeActif(c) == GroupeAuto.PROMOS
}
