package ca.obbelia.android

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject

/** Marques de cet appareil : tête, favoris, épinglées, archives, privées,
 *  moods, emojis, groupes corrigés, sourdine et spam. Gardées en préférences
 *  et synchronisées par le relais branché. */
object Marques {
    private const val PREFS = "marques"

    // === Avatar ===
    /** Source de l'avatar ; le fichier reste en préférences sous avatar_fichier. */
    var avatarSource by mutableStateOf("")
        private set
    var avatarFichier by mutableStateOf<String?>(null)
        private set

    // === Présentation de la colonne des onglets ===
    /** Deux volets : préférence d'appareil, hors des marques partagées. */
    var deuxVolets by mutableStateOf(true)
        private set
    /** Colonnes des petites cartes de la tête, "3".."6". */
    var headGrille by mutableStateOf("4")
        private set
    val GRILLES = listOf("3", "4", "5", "6")
    /** Taille du texte dans les messages, facteur borné à 0.85..1.6. */
    var tailleMessages by mutableStateOf(1f)
        private set

    /**
     * Device preferences like this one are saved directly and never go through changement, so they
     * are not synced.
     */
    fun choisirDeuxVolets(oui: Boolean) {
        deuxVolets = oui
        prefs?.edit()?.putBoolean("deux_volets", oui)?.apply()
    }

    /** Nombre de colonnes d'une grille ("4" ou "4x…"), borné à 3..6, 4 par défaut. */
    fun colonnes(grille: String): Int =
        grille.substringBefore('x').toIntOrNull()?.coerceIn(3, 6) ?: 4

    fun choisirHeadGrille(grille: String) {
        // "5x3" gives 5, "9" gives 6 and "abc" gives 4, so the stored value is always within
        // GRILLES.
        headGrille = colonnes(grille).toString()
        prefs?.edit()?.putString("head_grille", headGrille)?.commit()
    }

    fun choisirTailleMessages(e: Float) {
        // Out-of-range values are clamped: 2.0 becomes 1.6 and 0.5 becomes 0.85.
        tailleMessages = e.coerceIn(0.85f, 1.6f)
        prefs?.edit()?.putFloat("taille_messages", tailleMessages)?.apply()
    }

    fun choisirAvatar(source: String, fichier: String? = null) {
        avatarSource = source
        // A null fichier keeps the previous file, which is written back along with the new source.
        if (fichier != null) avatarFichier = fichier
        prefs?.edit()?.putString("avatar_source", source)
            ?.putString("avatar_fichier", avatarFichier)?.apply()
    }
    private var prefs: SharedPreferences? = null
    private var serveurMarques: String = ""

    val favoris = mutableStateListOf<String>()
    val epingles = mutableStateListOf<String>()
    /** Liste « head » : conversations suivies sur la tête. */
    val head = mutableStateListOf<String>()
    /** Archives : conversations rangées. */
    val archives = mutableStateListOf<String>()
    /** Conversations privées. */
    val privees = mutableStateListOf<String>()
    /** Quand chaque conversation a été archivée, par id (ms epoch) : seule une
      * activité plus récente la désarchive. */
    private val archivesDepuis = HashMap<String, Long>()
    /** id → mood (étiquette libre, 64 octets au plus). */
    val moods = mutableStateMapOf<String, String>()
    /** id → emoji de réaction rapide, 32 octets au plus. */
    val emojis = mutableStateMapOf<String, String>()
    /** id → onglet posé à la main, qui corrige le rangement automatique. */
    val groupesAuto = mutableStateMapOf<String, String>()
    /** Réglages de rangement. */
    var garderArchives by mutableStateOf(false)
        private set
    var cacherApresJours by mutableStateOf(0)
        private set
    var sonsConversation by mutableStateOf("bulle")
        private set
    /** id → échéance de sourdine (0 pour une conversation marquée spam). */
    val sourdine = mutableStateMapOf<String, Long>()
    /** Conversations marquées spam, id → quand la marque a été posée. */
    val spam = mutableStateMapOf<String, Long>()
    /** Ordre de la colonne des services. */
    var ordreServices by mutableStateOf<List<String>>(emptyList())
        private set
    /** Les « personnes ». */
    var personnes by mutableStateOf<List<Personne>>(emptyList())
        private set
    /** Livret des refus de personnes. */
    var personnesRefus by mutableStateOf<List<Pair<String, String>>>(emptyList())
        private set
    /** Les fiches locales des contacts. */
    var contactsPerso by mutableStateOf<Map<String, ContactPerso>>(emptyMap())
        private set

    fun choisirGarderArchives(oui: Boolean) {
        // Setting the same value is a no-op, so it triggers no save or push.
        if (oui == garderArchives) return
        garderArchives = oui
        changement()
    }

    fun choisirCacherApresJours(jours: Int) {
        val valeur = bornerJours(jours)
        // The value is bounded first, so an out-of-range request that equals the current bound is
        // a no-op.
        if (valeur == cacherApresJours) return
        cacherApresJours = valeur
        changement()
    }

    fun choisirSons(jeu: String) {
        val valeur = jeuSons(jeu)
        if (valeur == sonsConversation) return
        sonsConversation = valeur
        changement()
    }

    fun changerContactsPerso(
        c: Map<String, ContactPerso>,
        p: List<Personne> = personnes,
    ) {
        val nouveau = ContactsPerso.nettoyer(c)
        val nouvellesPersonnes = Personnes.nettoyer(p)
        // Both inputs are cleaned before comparing, so input that differs only in what cleaning
        // removes changes nothing.
        if (nouveau == contactsPerso && nouvellesPersonnes == personnes) return
        contactsPerso = nouveau
        personnes = nouvellesPersonnes
        changement()
    }

    /** Pose les personnes et le livret des refus d'un coup, nettoyés. */
    fun changerPersonnes(p: List<Personne>, r: List<Pair<String, String>>) {
        val nouveau = Personnes.nettoyer(p)
        val nouveauRefus = Personnes.nettoyerRefus(r)
        if (nouveau == personnes && nouveauRefus == personnesRefus) return
        personnes = nouveau
        personnesRefus = nouveauRefus
        changement()
    }

    /** Heure sur chaque message : préférence d'appareil, hors des marques
      * partagées. */
    var heureChaqueMessage by mutableStateOf(true)
        private set
    fun choisirHeureChaqueMessage(oui: Boolean) {
        heureChaqueMessage = oui
        prefs?.edit()?.putBoolean("heure_chaque_message", oui)?.apply()
    }

    fun charger(ctx: Context) {
        // The application context is kept, because this object outlives any Activity.
        prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val p = prefs!!
        // The version, the pending flag and the server are reloaded so that sync resumes correctly
        // after a restart.
        version = p.getLong("version", 0L)
        aEnvoyer = p.getBoolean("a_envoyer", false)
        serveurMarques = p.getString("serveur", "") ?: ""
        // Préférences d'appareil, hors des marques partagées.
        avatarSource = p.getString("avatar_source", "") ?: ""
        avatarFichier = p.getString("avatar_fichier", null)
        deuxVolets = p.getBoolean("deux_volets", true)
        heureChaqueMessage = p.getBoolean("heure_chaque_message", true)
        headGrille = colonnes(p.getString("head_grille", "4") ?: "4").toString()
        tailleMessages = p.getFloat("taille_messages", 1f).coerceIn(0.85f, 1.6f)
        head.clear(); head.addAll(lire(p, "head"))
        favoris.clear(); favoris.addAll(lire(p, "favoris"))
        epingles.clear(); epingles.addAll(lire(p, "epingles"))
        archives.clear(); archives.addAll(lire(p, "archives"))
        privees.clear(); privees.addAll(lire(p, "privees"))
        moods.clear()
        moods.putAll(lireMoods(p.getString("moods", "{}") ?: "{}"))
        emojis.clear()
        // These byte limits match those applied by recu: 32 for emojis and 16 for groupes.
        emojis.putAll(lireObjet("emojis", p.getString("emojis", "{}") ?: "{}", 32))
        groupesAuto.clear()
        groupesAuto.putAll(lireObjet("groupes_auto", p.getString("groupes_auto", "{}") ?: "{}", 16))
        garderArchives = p.getBoolean("garder_archives", false)
        cacherApresJours = bornerJours(p.getInt("cacher_apres_jours", 0))
        sonsConversation = jeuSons(p.getString("sons_conversation", "bulle"))
        sourdine.clear()
        try {
            sourdine.putAll(lireSourdine(JSONObject(p.getString("sourdine", "{}") ?: "{}")))
        } catch (e: Exception) {
            // Illisible : la sourdine reste vide.
        }
        spam.clear()
        try {
            spam.putAll(lireSpam(JSONObject(p.getString("spam", "{}") ?: "{}")))
        } catch (e: Exception) {
            // Illisible : le spam reste vide.
        }
        ordreServices = try {
            nettoyerOrdreServices(chaines(JSONArray(p.getString("ordre_services", "[]") ?: "[]")))
        } catch (e: Exception) {
            emptyList()
        }
        personnes = try {
            Personnes.lire(JSONArray(p.getString("personnes", "[]") ?: "[]"))
        } catch (e: Exception) {
            emptyList()
        }
        personnesRefus = try {
            Personnes.lireRefus(JSONArray(p.getString("personnes_refus", "[]") ?: "[]"))
        } catch (e: Exception) {
            emptyList()
        }
        contactsPerso = try {
            ContactsPerso.lire(JSONObject(p.getString("contacts_perso", "{}") ?: "{}"))
        } catch (e: Exception) {
            emptyMap()
        }
        archivesDepuis.clear()
        try {
            val obj = JSONObject(p.getString("archives_depuis", "{}") ?: "{}")
            for (k in obj.keys()) archivesDepuis[k] = obj.optLong(k)
        } catch (e: Exception) {
            // Illisible : les dates repartent de maintenant (majDepuis).
        }
        // This runs after both the archives and their dates are loaded, so unreadable or missing
        // dates start from now.
        majDepuis()
    }

    /** Ne garde que les dates des archives présentes ; une archive sans date
      * prend l'instant présent. */
    private fun majDepuis() {
        val maintenant = System.currentTimeMillis()
        // Dates of ids no longer archived are dropped. Archived ids without a positive date get
        // the current time.
        archivesDepuis.keys.retainAll(archives.toSet())
        for (id in archives) if ((archivesDepuis[id] ?: 0L) <= 0L) {
            archivesDepuis[id] = maintenant
        }
    }

    /** mood = chaîne libre (clé par id). On borne chaque étiquette à 64 oct. */
    private fun lireMoods(brut: String): Map<String, String> =
        lireObjet("moods", brut, 64)

    /** Objet id→chaîne ; illisible, le brut est mis de côté sous « cle_illisible ». */
    private fun lireObjet(cle: String, brut: String, max: Int): Map<String, String> =
        try {
            objetChaines(JSONObject(brut), max)
        } catch (e: Exception) {
            Log.w("obbelia", "marques « $cle » illisibles : mises de côté")
            // The raw text is saved under a separate key because the next garder overwrites the
            // main key.
            prefs?.edit()?.putString(cle + "_illisible", brut)?.commit()
            emptyMap()
        }

    /** Objet id→chaîne : garde les paires non vides dont la valeur tient en
      * max octets (UTF-8). */
    private fun objetChaines(o: JSONObject?, max: Int = 64): Map<String, String> {
        val out = mutableMapOf<String, String>()
        o ?: return out
        for (k in o.keys()) {
            val v = o.opt(k) as? String ?: continue
            // toByteArray uses UTF-8 here, so "é" counts as 2 bytes. Non-string values and empty
            // keys or values are dropped.
            if (k.isNotEmpty() && v.isNotEmpty() && v.toByteArray().size <= max) out[k] = v
        }
        return out
    }

    /** Liste de chaînes sans doublons ; illisible, le brut est mis de côté
      * sous « cle_illisible ». */
    private fun lire(p: SharedPreferences, cle: String): List<String> {
        val s = p.getString(cle, "[]") ?: "[]"
        return try {
            // Duplicates are dropped on load, so each id appears at most once.
            chaines(JSONArray(s)).distinct()
        } catch (e: Exception) {
            Log.w("obbelia", "marques « $cle » illisibles : mises de côté")
            p.edit().putString(cle + "_illisible", s).commit()
            emptyList()
        }
    }

    /** Persistance locale de toutes les marques. */
    private fun garder() {
        // A synchronous commit, so the sync state (version, flag, server) is on disk before any
        // send.
        prefs?.edit()
            ?.putString("favoris", JSONArray(favoris.toList()).toString())
            ?.putString("epingles", JSONArray(epingles.toList()).toString())
            ?.putString("head", JSONArray(head.toList()).toString())
            ?.putString("archives", JSONArray(archives.toList()).toString())
            ?.putString("privees", JSONArray(privees.toList()).toString())
            ?.putString("moods", JSONObject(moods.toMap()).toString())
            ?.putString("emojis", JSONObject(emojis.toMap()).toString())
            ?.putString("groupes_auto", JSONObject(groupesAuto.toMap()).toString())
            ?.putBoolean("garder_archives", garderArchives)
            ?.putInt("cacher_apres_jours", cacherApresJours)
            ?.putString("sons_conversation", sonsConversation)
            ?.putString("sourdine", JSONObject(sourdine.toMap()).toString())
            ?.putString("spam", JSONObject(spam.toMap()).toString())
            ?.putString("ordre_services", JSONArray(ordreServices).toString())
            ?.putString("personnes", Personnes.json(personnes).toString())
            ?.putString("personnes_refus", Personnes.jsonRefus(personnesRefus).toString())
            ?.putString("contacts_perso", ContactsPerso.json(contactsPerso).toString())
            ?.putString("archives_depuis", JSONObject(archivesDepuis.toMap()).toString())
            ?.putLong("version", version)
            ?.putBoolean("a_envoyer", aEnvoyer)
            ?.putString("serveur", serveurMarques)
            ?.commit()
    }

    fun estFavori(id: String) = id in favoris
    fun estEpinglee(id: String) = id in epingles
    fun estDansHead(id: String) = id in head
    fun estArchivee(id: String) = id in archives
    fun estPrivee(id: String) = id in privees
    fun mood(id: String) = moods[id]

    /** Pose (ou retire, si vide ou de plus de 64 octets) le mood d'une conversation. */
    fun choisirMood(id: String, choix: String?) {
        // Over 64 bytes counts as empty, as every reader drops it. Null and empty count as the same
        // absent mood, so clearing a missing mood triggers no change.
        val mood = choix?.takeIf { it.toByteArray().size <= 64 }
        if (moods[id].orEmpty() == mood.orEmpty()) return
        if (mood.isNullOrEmpty()) moods.remove(id) else moods[id] = mood
        changement()
    }

    fun emojiRapide(id: String): String? = emojis[id]?.takeIf { it.isNotEmpty() }

    /** Pose, change ou vide la réaction rapide d'un fil ; plus de 32 octets
      * la vide. */
    fun choisirEmojiRapide(id: String, emoji: String?) {
        // An empty value or one over 32 bytes becomes null, which removes the reaction.
        val borné = emoji?.takeIf { it.isNotEmpty() && it.toByteArray().size <= 32 }
        if (emojis[id] == borné) return
        if (borné == null) emojis.remove(id) else emojis[id] = borné
        changement()
    }

    /** L'onglet fixé d'une conversation, ou null. */
    fun groupeAuto(id: String): String? = groupesAuto[id]

    /** Pose la correction d'un rangement auto ; une valeur illisible est ignorée. */
    fun corrigerGroupe(id: String, valeur: String) {
        // The value is checked with lireCorrection but stored unchanged.
        if (lireCorrection(valeur) == null) return
        if (groupesAuto[id] == valeur) return
        groupesAuto[id] = valeur
        changement()
    }

    fun enSourdine(id: String, maintenant: Long = System.currentTimeMillis()) =
        sourdineActive(sourdine, id, maintenant)

    /** Pose l'échéance de sourdine de plusieurs conversations ; null la retire. */
    fun poserSourdine(ids: Collection<String>, echeance: Long?) {
        // The comparison is against the raw map, so a cleanup done by nettoyerSourdine alone still
        // counts as a change.
        val avant = sourdine.toMap()
        val nouveau = HashMap(nettoyerSourdine(avant))
        for (id in ids) if (echeance == null) nouveau.remove(id) else nouveau[id] = echeance
        val propre = nettoyerSourdine(nouveau)
        if (propre == avant) return
        sourdine.clear()
        sourdine.putAll(propre)
        changement()
    }

    fun elaguerSourdine(maintenant: Long = System.currentTimeMillis()): Boolean {
        val avant = sourdine.toMap()
        val propre = nettoyerSourdine(avant, maintenant)
        // Only the size is compared, so the result is true exactly when entries were dropped.
        // Nothing is saved or pushed here.
        if (propre.size == avant.size) return false
        sourdine.clear()
        sourdine.putAll(propre)
        return true
    }

    fun estSpam(id: String) = id in spam

    /** Marque une conversation spam : muette, et retirée de la tête, des
      * favoris et des épinglées. */
    fun marquerSpam(id: String, maintenant: Long = System.currentTimeMillis()) {
        spam[id] = maintenant
        // A 0 deadline marks a mute set by spam.
        sourdine[id] = 0L
        head.remove(id); favoris.remove(id); epingles.remove(id)
        changement()
    }

    /** Retire le drapeau spam, et la sourdine (0) qu'il avait posée. */
    fun pasSpam(id: String) {
        if (spam.remove(id) == null) return
        // Only the spam-made mute (0) is lifted. A mute with a real deadline set since then is
        // kept.
        if (sourdine[id] == 0L) sourdine.remove(id)
        changement()
    }

    /** Rend (ou non) une conversation privée. */
    fun rendrePrivee(id: String, oui: Boolean) {
        if (oui == (id in privees)) return
        if (oui) privees.add(id) else privees.remove(id)
        changement()
        Raccourcis.privees()
    }

    /** Retire toutes les conversations privées. */
    fun remettrePrivees() {
        if (privees.isEmpty()) return
        privees.clear()
        changement()
        Raccourcis.privees()
    }

    /** Archive (ou désarchive) une conversation. */
    fun archiver(id: String, oui: Boolean) {
        if (oui == (id in archives)) return
        if (oui) {
            archives.add(id)
        } else {
            archives.remove(id)
        }
        majDepuis()
        changement()
    }

    /** Désarchive une conversation quand arrive un message plus récent que
     *  son archivage, sauf si l'on garde les archives. */
    fun desarchiverSiRecu(id: String, temps: Long) {
        if (garderArchives) return
        // majDepuis gives every archived id a date, so a missing date means the conversation is
        // not archived.
        val porte = archivesDepuis[id] ?: return
        // Only a message strictly later than the archiving time unarchives; an equal time does
        // not.
        if (id in archives && temps > porte) {
            archives.remove(id)
            majDepuis()
            changement()
        }
    }

    /** Ajoute/retire une conversation de la liste « head ». */
    fun basculerHead(id: String) {
        // remove returns false when the id was absent, which turns the call into a toggle.
        if (!head.remove(id)) head.add(id)
        changement()
    }

    fun basculerFavori(id: String) {
        if (!favoris.remove(id)) favoris.add(id)
        changement()
    }

    fun basculerEpingle(id: String) {
        if (!epingles.remove(id)) epingles.add(id)
        changement()
    }

    /** Remonter (sens -1) / descendre (sens +1) un onglet de favori. */
    fun deplacerFavori(id: String, sens: Int) {
        // Neighbours are swapped. With [a, b, c], moving c by -1 gives [a, c, b]. An unknown id or
        // a move past either end does nothing.
        val i = favoris.indexOf(id); val j = i + sens
        if (i < 0 || j !in favoris.indices) return
        favoris[i] = favoris[j]; favoris[j] = id
        changement()
    }

    /** Oublie une conversation de toutes les marques. */
    fun oublier(id: String) {
        val changeFav = favoris.remove(id)
        val changeEp = epingles.remove(id)
        val changeHead = head.remove(id)
        val changeArch = archives.remove(id)
        val changePrivee = privees.remove(id)
        val changeMoods = moods.remove(id) != null
        val changeEmojis = emojis.remove(id) != null
        val changeGroupes = groupesAuto.remove(id) != null
        val changeSourdine = sourdine.remove(id) != null
        // The date is dropped before the early return, even when nothing else changed.
        if (changeArch) majDepuis()
        // Only a real removal saves and pushes; forgetting an unknown id is a no-op. Spam is not
        // cleared here.
        if (!(changeFav || changeEp || changeHead || changeArch || changePrivee || changeMoods || changeEmojis || changeGroupes || changeSourdine)) return
        changement()
    }

    // État des marques, tel qu'échangé avec le serveur.
    private data class Listes(
        val head: List<String>,
        val favoris: List<String>,
        val epingles: List<String>,
        val archives: List<String>,
        val privees: List<String>,
        val moods: Map<String, String>,
        val emojis: Map<String, String>,
        val garderArchives: Boolean,
        val cacherApresJours: Int,
        val sons: String,
        val personnes: List<Personne> = emptyList(),
        val personnesRefus: List<Pair<String, String>> = emptyList(),
        val contactsPerso: Map<String, ContactPerso> = emptyMap(),
        val ordreServices: List<String> = emptyList(),
        val groupesAuto: Map<String, String> = emptyMap(),
        val sourdine: Map<String, Long> = emptyMap(),
        val spam: Map<String, Long> = emptyMap(),
    ) {
        /**
         * These checks match the defaults used elsewhere: false, 0 days and "bulle". Any other
         * setting counts as something to send.
         */
        fun vide() = head.isEmpty() && favoris.isEmpty() && epingles.isEmpty() &&
            archives.isEmpty() && privees.isEmpty() && moods.isEmpty() && emojis.isEmpty() &&
            !garderArchives && cacherApresJours == 0 && sons == "bulle" && personnes.isEmpty() &&
            personnesRefus.isEmpty() &&
            contactsPerso.isEmpty() && ordreServices.isEmpty() && groupesAuto.isEmpty() &&
            sourdine.isEmpty() && spam.isEmpty()
        /** Union : listes fusionnées sans doublons ni vides, maps complétées
          * par b (les nôtres gagnent) ; les réglages restent les nôtres. */
        fun union(b: Listes) = Listes(
            (head + b.head).filter { it.isNotEmpty() }.distinct(),
            (favoris + b.favoris).filter { it.isNotEmpty() }.distinct(),
            (epingles + b.epingles).filter { it.isNotEmpty() }.distinct(),
            (archives + b.archives).filter { it.isNotEmpty() }.distinct(),
            (privees + b.privees).filter { it.isNotEmpty() }.distinct(),
            b.moods + moods,
            b.emojis + emojis,
            garderArchives,
            cacherApresJours,
            sons,
            Personnes.unir(personnes, b.personnes),
            Personnes.nettoyerRefus(personnesRefus + b.personnesRefus),
            ContactsPerso.nettoyer(b.contactsPerso + contactsPerso),
            if (ordreServices.isEmpty()) b.ordreServices else ordreServices,
            b.groupesAuto + groupesAuto,
            nettoyerSourdine(b.sourdine + sourdine),
            nettoyerSpam(b.spam + spam),
        )
        /** Ce qui, ici, diffère de b ; les réglages restent les nôtres. */
        fun moins(b: Listes) = Listes(
            head - b.head.toSet(),
            favoris - b.favoris.toSet(),
            epingles - b.epingles.toSet(),
            archives - b.archives.toSet(),
            privees - b.privees.toSet(),
            moods.filter { b.moods[it.key] != it.value },
            emojis.filter { b.emojis[it.key] != it.value },
            garderArchives,
            cacherApresJours,
            sons,
            personnes.filterNot(b.personnes::contains),
            personnesRefus.filterNot(b.personnesRefus::contains),
            contactsPerso.filter { b.contactsPerso[it.key] != it.value },
            ordreServices,
            groupesAuto.filter { b.groupesAuto[it.key] != it.value },
            sourdine.filter { b.sourdine[it.key] != it.value },
            spam.filter { b.spam[it.key] != it.value },
        )
    }

    private fun listes() = Listes(
        head.toList(), favoris.toList(), epingles.toList(),
        archives.toList(), privees.toList(),
        moods.toMap(), emojis.toMap(),
        garderArchives, cacherApresJours, sonsConversation,
        personnes, personnesRefus, contactsPerso, ordreServices, groupesAuto.toMap(), sourdine.toMap(), spam.toMap(),
    )

    private fun poser(l: Listes) {
        // Each collection is replaced only when it differs, so observers of unchanged lists see no
        // clear and refill.
        if (head.toList() != l.head) { head.clear(); head.addAll(l.head) }
        if (favoris.toList() != l.favoris) { favoris.clear(); favoris.addAll(l.favoris) }
        if (epingles.toList() != l.epingles) { epingles.clear(); epingles.addAll(l.epingles) }
        if (archives.toList() != l.archives) {
            // The archive dates must follow the new archive list.
            archives.clear(); archives.addAll(l.archives); majDepuis()
        }
        if (privees.toList() != l.privees) {
            privees.clear(); privees.addAll(l.privees)
            // Shortcuts are refreshed only when the private list actually changed.
            Raccourcis.privees()
        }
        if (moods.toMap() != l.moods) { moods.clear(); moods.putAll(l.moods) }
        if (emojis.toMap() != l.emojis) { emojis.clear(); emojis.putAll(l.emojis) }
        if (groupesAuto.toMap() != l.groupesAuto) {
            groupesAuto.clear(); groupesAuto.putAll(l.groupesAuto)
        }
        garderArchives = l.garderArchives
        cacherApresJours = l.cacherApresJours
        sonsConversation = l.sons
        if (sourdine.toMap() != l.sourdine) { sourdine.clear(); sourdine.putAll(l.sourdine) }
        if (spam.toMap() != l.spam) { spam.clear(); spam.putAll(l.spam) }
        personnes = l.personnes
        personnesRefus = l.personnesRefus
        contactsPerso = l.contactsPerso
        ordreServices = l.ordreServices
    }

    private var version = 0L
    // Empreinte du serveur branché.
    private var serveurBranche = ""
    private var envoyeur: ((JSONObject) -> Boolean)? = null
    private var synchro = false
    // Une seule écriture en vol, avec son id.
    private var enVol: Pair<Long, Listes>? = null
    private var prochain = 0L
    // Changement local pas encore confirmé par le serveur.
    private var aEnvoyer = false

    /** Branche le relais : empreinte du serveur et fonction d'envoi. La
      * synchro reprend à la prochaine réception. */
    fun brancher(empreinte: String?, envoi: ((JSONObject) -> Boolean)?) {
        serveurBranche = empreinte ?: ""
        envoyeur = envoi
        // Cutting synchro and the in-flight write means no push happens until the next reception.
        // A late reply to an earlier write can then no longer match.
        synchro = false
        enVol = null
    }

    /** Modification locale : on garde et on pousse (si connecté). */
    private fun changement() {
        // The flag is set before garder so that it is persisted too. The push comes last, after
        // the local state is saved.
        aEnvoyer = true; garder(); CacheMarques.synchroniser(); pousser()
    }
    /** Envoie les marques si l'on est synchronisé, que rien n'est en vol et
      * qu'il y a un changement local ; un envoi refusé coupe la synchro. */
    private fun pousser() {
        val env = envoyeur
        if (env != null && synchro && enVol == null && aEnvoyer) {
            val l = listes()
            // Ids live only in memory. The reply's id must equal this value for it to count.
            val moi = ++prochain
            enVol = moi to l
            val m = JSONObject()
                .put("head", JSONArray(l.head))
                .put("favoris", JSONArray(l.favoris))
                .put("epingles", JSONArray(l.epingles))
                .put("archives", JSONArray(l.archives))
                .put("privees", JSONArray(l.privees))
                .put("moods", JSONObject(l.moods))
                .put("emojis", JSONObject(l.emojis))
                .put("garder_archives", l.garderArchives)
                .put("cacher_apres_jours", l.cacherApresJours)
                .put("sons_conversation", l.sons)
                .put("personnes", Personnes.json(l.personnes))
                .put("personnes_refus", Personnes.jsonRefus(l.personnesRefus))
                .put("contacts_perso", ContactsPerso.json(l.contactsPerso))
                .put("ordre_services", JSONArray(l.ordreServices))
                .put("groupes_auto", JSONObject(l.groupesAuto))
                .put("sourdine", JSONObject(l.sourdine))
                .put("spam", JSONObject(l.spam))
                .put("version", version)
                .put("id", prochain)
            val revision = JSONObject().put("marques", m)
            // A refused send drops the write in flight but leaves aEnvoyer set. The change is
            // retried once a reception restores synchro.
            if (!env(revision)) { synchro = false; enVol = null }
        }
    }

    /** Réception serveur : null coupe la synchro ; sinon fusion selon la
       version reçue et l'écriture en vol. */
    fun recu(m: JSONObject?) {
        // A null message cuts sync. aEnvoyer is left as it is, so pending changes are sent after
        // the next reception.
        if (m == null) { synchro = false; enVol = null; return }
        val serv = Listes(
            chaines(m.optJSONArray("head")).distinct(),
            chaines(m.optJSONArray("favoris")).distinct(),
            chaines(m.optJSONArray("epingles")).distinct(),
            if (m.has("archives")) chaines(m.optJSONArray("archives"))
                .distinct() else archives.toList(),
            if (m.has("privees")) chaines(m.optJSONArray("privees"))
                .distinct() else privees.toList(),
            m.optJSONObject("moods")?.let { objetChaines(it) } ?: moods.toMap(),
            m.optJSONObject("emojis")?.let { objetChaines(it, 32) } ?: emojis.toMap(),
            (m.opt("garder_archives") as? Boolean) ?: garderArchives,
            (m.opt("cacher_apres_jours") as? Number)?.toInt()
                ?.let(::bornerJours) ?: cacherApresJours,
            when (val son = m.opt("sons_conversation")) {
                is Boolean -> if (son) "bulle" else "aucun"
                is String -> jeuSons(son)
                else -> sonsConversation
            },
            m.optJSONArray("personnes")?.let(Personnes::lire) ?: personnes,
            m.optJSONArray("personnes_refus")
                ?.let(Personnes::lireRefus) ?: personnesRefus,
            m.optJSONObject("contacts_perso")
                ?.let(ContactsPerso::lire) ?: contactsPerso,
            m.optJSONArray("ordre_services")
                ?.let { nettoyerOrdreServices(chaines(it)) } ?: ordreServices,
            m.optJSONObject("groupes_auto")
                ?.let { objetChaines(it, 16) } ?: groupesAuto.toMap(),
            m.optJSONObject("sourdine")?.let(::lireSourdine)
                ?: nettoyerSourdine(sourdine.toMap()),
            m.optJSONObject("spam")?.let(::lireSpam) ?: spam.toMap(),
        )
        val v = m.optLong("version", -1)
        // Everything in serv is built before this check, but a reply without a version stops here
        // and nothing in it is applied, not even synchro.
        if (v < 0) return // marques absentes : ne touche à rien
        // `id` absent : -1, qui ne répond à aucun vol.
        val accuse = if (m.has("id")) m.optLong("id", -1) else -1L
        val refus = m.optString("refus", "")
        // This snapshot lets the end of recu save and resync the cache only when something
        // actually changed.
        val sauve = Triple(listes(), version, aEnvoyer)
        val serveurAvant = serveurMarques
        // Nouveau serveur : la version repart de 0.
        if (serveurBranche.isNotEmpty() && serveurMarques != serveurBranche) {
            serveurMarques = serveurBranche
            version = 0L
        }
        synchro = true
        // With no write in flight, the reply is an unsolicited state, which is merged by version.
        val vol = enVol ?: run {
            // Version 0 : le serveur n'a rien ; on envoie si l'on a quelque chose.
            if (v == 0L) {
                version = 0L
                aEnvoyer = !listes().vide()
            } else
            if (!aEnvoyer && version in 1L..v &&
                (serv.ordreServices.isNotEmpty() || ordreServices.isEmpty())
            ) {
                poser(serv); version = v
            } else {
                // Sinon, union des deux côtés, sans soustraction.
                if (!aEnvoyer || version != v) {
                    val fusion = serv.union(listes())
                    poser(fusion); version = v
                    // The flag is set only if the union kept something the server did not have.
                    aEnvoyer = fusion != serv
                }
            }
            val ensemble = Triple(listes(), version, aEnvoyer)
            if (ensemble != sauve || serveurMarques != serveurAvant) garder()
            if (listes() != sauve.first) CacheMarques.synchroniser()
            pousser()
            return
        }
        // Une réponse ne compte que pour l'écriture en vol.
        if (accuse != vol.first) return
        enVol = null
        version = v
        // A refusal makes the server's side lead the union, so in the maps its values win over
        // ours.
        val résolu = if (refus.isNotEmpty()) {
            Log.w("obbelia", "marques refusées par le serveur : union avec les siennes")
            serv.union(listes())
        } else listes().union(serv.moins(vol.second))
        poser(résolu)
        // Reste à envoyer ce qui diffère du serveur.
        aEnvoyer = résolu != serv
        val après = Triple(listes(), version, aEnvoyer)
        if (après != sauve || serveurMarques != serveurAvant) garder()
        if (listes() != sauve.first) CacheMarques.synchroniser()
        pousser()
    }

}
