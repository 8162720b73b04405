/*
 * Holds the whole app state as one main-thread object backed by Compose state: server connections,
 * one bridge per network, conversation lists, message threads, media, search and pairing. demarrer
 * reads the saved server config, opens a ConnexionServeur for the personal server and for each
 * other server, loads the caches, then appliquerRoutes starts a Pont for every served network;
 * arreter tears all of it down. Bridge events come in off the main thread, are posted to the main
 * Handler, and flow through nouvelleMeta and then nouvelle, which update convs, messages and the
 * related maps. Every asynchronous callback captures the generation number and is dropped once a
 * later start or stop has changed it. User actions such as sending, reacting, opening and
 * downloading change state at once and send JSON commands through commande to the bridge of the
 * conversation's network.
 */
package ca.obbelia.android

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * État de l'application : les connexions aux serveurs, les répliques des fils, la navigation,
 * les envois en cours. Singleton Compose : chaque changement recompose les écrans qui le lisent.
 */
object Depot {

  /**
   * Connection, bridge and worker-thread callbacks are all posted here, so Compose state and the
   * plain HashMaps below are only touched from the main thread.
   */
  private val principal = Handler(Looper.getMainLooper())
  /**
   * Set by the first demarrer call. changerMode, the pairing methods and ouvrirPiece read it, so
   * they assume demarrer has run at least once.
   */
  private lateinit var appli: Context
  /**
   * Stops demarrer from running twice. It also stops appliquerRoutes and pontFerme from acting
   * once arreter has lowered it.
   */
  private var enMarche = false

  val demarre get() = enMarche

  // ── Les serveurs ────────────────────────────────────────────────────────────────

  /** Le serveur personnel qui porte le compte. Null si la connexion est directe aux réseaux. */
  var serveur by mutableStateOf<ConfigServeur?>(null)
    private set

  /** Les autres serveurs, chacun lié à un sous-ensemble des réseaux. */
  var autres by mutableStateOf<List<AutreServeur>>(emptyList())
    private set

  /**
   * Connection to the personal server. It is null in direct mode and after arreter. While it is
   * set, appliquerRoutes treats every network as served.
   */
  private var connexion: ConnexionServeur? = null

  /** État du lien de chaque autre serveur. */
  val liensAutres = mutableStateMapOf<String, EtatLien>()
  /**
   * Keyed by the other server's id, which jumelerAutre compares with the server fingerprint. The
   * callbacks in brancherAutre check against the instance stored here, so events from a replaced
   * or removed connection are ignored.
   */
  private val connexionsAutres = HashMap<String, ConnexionServeur>()

  /** Le pont de chaque réseau lancé. */
  private val ponts = HashMap<Service, Pont>()

  /** Pour chaque réseau servi par un autre serveur, l'identifiant de ce serveur. */
  private val sources = HashMap<Service, String>()

  /** Appelé après chaque changement de mode (jumelage ou retour à la connexion directe). */
  var surChangementMode: (() -> Unit)? = null

  // ── Modèles ─────────────────────────────────────────────────────────────────────

  /** Qui écrit dans chaque conversation : id de la conversation → indicateur. */
  val ecrits = mutableStateMapOf<String, Ecrit>()

  /**
   * Always replaced as a whole by remplacerConvs, which keeps it sorted newest first and records
   * it in the caches.
   */
  val convs = mutableStateListOf<Conv>()
  /** Les conversations archivées des réseaux, chargées séparément. */
  val archives = mutableStateListOf<Conv>()
  /**
   * A service is marked when its archive request is sent. demanderArchives uses the mark to send
   * at most one request per service, until oublier or pretPourArchives clears it.
   */
  private val archivesDemandees = mutableStateMapOf<Service, Boolean>()
  /** Services dont le serveur a réellement apporté la liste des archives. */
  val archivesRecues = mutableStateMapOf<Service, Boolean>()

  /**
   * Thread of each conversation id in time order. fusionner and ajouterAnciens keep messages that
   * are still local (being sent) at the end.
   */
  val messages = mutableStateMapOf<String, List<Msg>>()
  /**
   * Whether older messages remain to fetch for a conversation. It comes from the bridge's "more"
   * flag, or is inferred in nouvelle when older received messages outlive a page.
   */
  val plusAnciens = mutableStateMapOf<String, Boolean>()

  /** Photo de chaque conversation : id de la conversation → photo locale. */
  val avatars = mutableStateMapOf<String, String>()

  /** Photo de chaque personne : clé « préfixe + identifiant » → photo locale. */
  val avatarsAuteurs = mutableStateMapOf<String, String>()

  /** Composition d'une mosaïque de groupe : une case par membre. */
  val mosaiques = mutableStateMapOf<String, List<MembreMosaique>>()

  /** Fichier local d'une pièce jointe après téléchargement : mediaId → chemin. */
  val medias = mutableStateMapOf<String, String>()

  /** Téléchargements qui ont renvoyé une erreur. */
  val echecs = mutableStateMapOf<String, Boolean>()

  /** Miniature locale d'une pièce en cours d'envoi. */
  val vignettes = mutableStateMapOf<String, String>()

  /** Envois gardés pour pouvoir recommencer : tempId → commande JSON. */
  private val envois = HashMap<String, String>()

  /** Réactions d'avant un clic : id du message → (conversation, réactions d'avant). */
  private val reactionsAvant = HashMap<String, Pair<String, List<Reaction>>>()

  /** Médias déjà demandés : pas de demande en double. */
  private val demandes = HashSet<String>()

  /** Médias en cours de téléchargement. */
  val telechargements = mutableStateMapOf<String, Boolean>()

  /** Médias à ouvrir une fois téléchargés. */
  private val ouvrirApres = HashSet<String>()

  /** Pièces en attente d'ouverture : mediaId → pièce. */
  private val piecesOuvertes = HashMap<String, Piece>()

  /** Conversations déjà rafraîchies par le pont. */
  private val fraiches = HashSet<String>()

  /** Les conversations dont le contenu est déjà demandé — on ne le redemande pas. */
  private val demandesFil = HashSet<String>()

  /** Appelé pour notifier un message reçu hors de la conversation affichée. */
  var notifier: ((Msg, Conv?) -> Unit)? = null

  // ── État (lu par les écrans) ────────────────────────────────────────────────────

  /** Les réseaux offerts par le serveur personnel ; null tant qu'il ne les a pas annoncés. */
  private var offertsPrincipal: List<String>? = null

  /**
   * The change time goes into etatDepuis only when the state really differs, so repeated identical
   * states keep the original timestamp.
   */
  private fun poserEtat(s: Service, nouvelEtat: Etat) {
    if (etats[s] != nouvelEtat) etatDepuis[s] = System.currentTimeMillis()
    etats[s] = nouvelEtat
    // `connus` retient les services déjà passés par l'état prêt.
    if (nouvelEtat == Etat.PRET) connus[s] = true
  }
  /**
   * Every network starts in DEMARRAGE, and vider resets them the same way. etat() therefore only
   * falls back for a missing key.
   */
  val etats = mutableStateMapOf<Service, Etat>().apply {
    Service.entries.forEach { put(it, Etat.DEMARRAGE) }
  }
  /**
   * Raw list of visible networks. The public getter reorders it by Marques.ordreServices on every
   * read, so a change in the user's order shows without rewriting this field.
   */
  private var servicesBruts by mutableStateOf<List<Service>>(Service.entries)
  /** L'ordre rangé par l'utilisateur, appliqué. */
  var services: List<Service>
    get() = Service.ordonnes(Marques.ordreServices, servicesBruts)
    private set(v) { servicesBruts = v }
  val noms = mutableStateMapOf<Service, String>()
  /**
   * Last error text shown to the user. It is cleared by a "conversations" event or by vider.
   */
  var erreur by mutableStateOf<String?>(null)
  /**
   * Id of the conversation whose thread is loading, or null. plusVieux reuses it for older pages,
   * so only one load is tracked at a time.
   */
  var chargement by mutableStateOf<String?>(null)
  /**
   * visible and ouverte together decide whether an incoming message counts as seen: only when the
   * screen is visible and that very conversation is open.
   */
  var visible = false
  var ouverte: String? = null
  /** Conversation à ouvrir dès qu'elle paraît dans la liste (le service pouvait être endormi). */
  var aOuvrir by mutableStateOf<String?>(null)

  /** Réseau → depuis quand il est dans cet état. */
  val etatDepuis = mutableStateMapOf<Service, Long>()

  /** Réseaux déjà connus : prêts au moins une fois, ou gardés en cache. */
  val connus = mutableStateMapOf<Service, Boolean>()

  /** Numéro de démarrage : les rappels d'une session passée sont ignorés. */
  private var generation = 0

  /** Compteur des envois, pour des identifiants temporaires uniques. */
  private var envoiSeq = 0

  // ── Jumelage avec le serveur personnel ──────────────────────────────────────────

  var choixClient by mutableStateOf(false)

  /** La vérification de codes en cours côté client. */
  var verifClient by mutableStateOf<Verification?>(null)

  /**
   * Raised by tacheServeur before its worker thread starts, and lowered by that thread's finally
   * block through the main Handler.
   */
  var serveurOccupe by mutableStateOf(false)
    private set
  var erreurServeur by mutableStateOf<String?>(null)

  /** Vrai après un jumelage réussi. */
  var jumelageReussi by mutableStateOf(false)

  /** État MCP du serveur personnel. */
  var mcp by mutableStateOf<EtatMcp?>(null)
    private set
  var mcpOccupe by mutableStateOf(false)
    private set
  var mcpErreur by mutableStateOf<String?>(null)
    private set
  fun connexionServeur(): ConnexionServeur? = connexion

  /**
   * Time the personal connection reports its link dropped; 0 when there is no connection.
   */
  val serveurCoupeDepuis: Long get() = connexion?.coupeDepuis ?: 0L

  val avecServeur get() = connexion != null

  /**
   * Runs on the calling thread through the personal connection; null in direct mode.
   */
  fun televerserPhotoPerso(local: File): String? = connexion?.televerserPhoto(local)

  fun ecritDe(id: String): Ecrit? = ecrits[id]

  /** Photo d'une conversation. */
  fun avatarDe(c: Conv): String? = avatars[c.id]

  // ── Les autres serveurs ─────────────────────────────────────────────────────────

  var ajoutAutre by mutableStateOf(false)
  var verifAutre by mutableStateOf<Verification?>(null)
  var autreOccupe by mutableStateOf(false)
    private set
  var erreurAutre by mutableStateOf<String?>(null)

  /** Photo de l'auteur d'un message. */
  fun avatarAuteur(m: Msg): String? =
    if (m.senderId.isEmpty()) null else avatarsAuteurs[Service.de(m.conv).prefixe + m.senderId]

  // ── Recherche ───────────────────────────────────────────────────────────────────

  val resultatsMeta = mutableStateListOf<Pair<String, String>>()
  /**
   * Together with servicesContacts, this is the last query sent. chercherContacts skips a repeat
   * of both, and recevoirRecherche drops answers to any other query.
   */
  private var requeteContacts = ""
  private var servicesContacts: Set<Service>? = null
  /**
   * The query that got at least one answer; empty until then and after each new query.
   */
  var rechercheRepondue by mutableStateOf("")
    private set

  /**
   * Snapchat user-search results. rechercheAmis holds the query they answer, and
   * rechercheAmisFinie turns true on an answer or after the 25-second timeout.
   */
  val utilisateurs = mutableStateListOf<Trouve>()
  var rechercheAmis by mutableStateOf("")
    private set
  var rechercheAmisFinie by mutableStateOf(false)
    private set
  /**
   * Ids with an add_friend request still unanswered. ajouterAmi ignores a second tap on the same
   * id.
   */
  val ajoutsEnCours = mutableStateListOf<String>()

  val versionAndroid: Int get() = Build.VERSION.SDK_INT

  // ── Démarrage ───────────────────────────────────────────────────────────────────

  fun demarrer(ctx: Context) {
    // A second call while running does nothing. After arreter the whole start runs again, which
    // changerMode relies on.
    if (enMarche) return
    appli = ctx.applicationContext
    enMarche = true
    Sons.init(ctx)
    // The generation is bumped before any callback is created, so each callback below belongs to
    // this session. Callbacks from an earlier session see a different number and return.
    generation++
    val config = ConfigServeur.lire(appli)
    serveur = config
    if (config != null) {
      val gen = generation
      // Both callbacks fire off the main thread. Each reposts to the main Handler and checks gen,
      // so a stopped session cannot touch state.
      val cnx = ConnexionServeur(config, ConnexionServeur.dossierCache(appli, config.adresse),
        { cles -> principal.post { if (gen == generation) servicesOfferts(cles) } },
        surMarques = { v -> principal.post { if (gen == generation) Marques.recu(v) } })
      connexion = cnx
      // Marques receives the server fingerprint and a sender, so marks sync through the personal
      // server. In direct mode both are null.
      Marques.brancher(config.empreinte) { cnx.envoyerMarques(it) }
      ContactsPerso.resoudre = { cnx.photoLocale(it) }
    } else {
      Marques.brancher(null, null)
      ContactsPerso.resoudre = null
    }
    CacheConvs.initialiser(appli)
    // Networks with cached lists count as known before their bridge has ever been ready.
    CacheConvs.servicesGardes().forEach { connus[it] = true }
    // Reset so the personal server's network list is awaited again. Until it arrives, a newly
    // paired other server gets routes computed against an empty list.
    offertsPrincipal = null
    autres = AutreServeur.lire(appli)
    liensAutres.clear()
    autres.forEach { brancherAutre(it) }
    // The visible services must be set before chargerCache, which reads cached lists only for
    // those services.
    services = Routage.servicesVisibles(Service.entries, autres)
    chargerCache()
    // Bridges start last, once every connection exists, because lancer looks up the connection
    // that serves each network.
    appliquerRoutes()
  }

  /** Lance, arrête ou déplace le pont de chaque réseau selon les routes en vigueur. */
  private fun appliquerRoutes() {
    if (!enMarche) return
    for (s in Service.entries) {
      // Id of the other server routed for this network, or null when the personal server, if any,
      // is the source.
      val id = Routage.serveurDe(s, autres)?.id
      val servi = id != null || connexion != null
      val pont = ponts[s]
      // A running bridge is stopped when nothing serves the network any more, or when its source
      // changed. For example, a network moving from the personal server (no entry in sources) to
      // other server "A" gives null != "A", so it is stopped here and relaunched just below.
      if (pont != null && (!servi || sources[s] != id)) {
        ponts.remove(s)
        sources.remove(s)
        pont.arreter()
        // The old source's conversations, archive flags, state and account name are dropped, so
        // nothing stale survives the switch.
        oublier(s)
        poserEtat(s, Etat.DEMARRAGE)
        noms.remove(s)
      }
      // Launches only when the network is served and no bridge remains, so an unchanged route
      // keeps its running bridge.
      if (servi && !ponts.containsKey(s)) lancer(s)
    }
    services = Routage.servicesVisibles(Service.entries, autres)
  }

  /** Branche un autre serveur : sa connexion et l'état de son lien. */
  private fun brancherAutre(a: AutreServeur) {
    val gen = generation
    val id = a.id
    // lateinit lets the callbacks compare against this exact instance. Once another connection is
    // stored under the same id, events from this one are ignored.
    lateinit var cnx: ConnexionServeur
    cnx = ConnexionServeur(a.config, ConnexionServeur.dossierCache(appli, a.config.adresse),
      { cles -> principal.post { if (gen == generation && connexionsAutres[id] === cnx) servicesAutre(id, cles) } },
      { connecte, age ->
        principal.post { if (gen == generation && connexionsAutres[id] === cnx) liensAutres[id] = EtatLien(connecte, age) }
      })
    connexionsAutres[id] = cnx
    // The link starts as not connected until the connection reports otherwise.
    liensAutres[id] = EtatLien(false, null)
  }

  /** Un autre serveur annonce ses réseaux : un serveur nouveau reçoit ses routes initiales. */
  private fun servicesAutre(id: String, cles: List<String>) {
    // An id no longer in the list (a server removed in the meantime) is ignored.
    val a = autres.firstOrNull { it.id == id } ?: return
    var maj = a.copy(offerts = cles)
    // Routes are computed only on the first announcement from a newly paired server, against the
    // personal server's offer and the other servers. nouveau then flips to false, so later
    // announcements only update offerts.
    if (a.nouveau) {
      maj = maj.copy(routes = Routage.routesInitiales(cles, offertsPrincipal ?: emptyList(), autres), nouveau = false)
    }
    // Data-class equality avoids saving and re-routing when nothing changed.
    if (maj != a) changerAutres(autres.map { if (it.id == id) maj else it })
  }

  /**
   * The single path for changing other servers: publish the list, persist it, then reapply the
   * routes so the bridges follow.
   */
  private fun changerAutres(l: List<AutreServeur>) {
    autres = l
    AutreServeur.garder(appli, l)
    appliquerRoutes()
  }

  /**
   * Ignored after arreter or in direct mode. Otherwise it stores the personal server's networks
   * and reapplies the routes.
   */
  private fun servicesOfferts(cles: List<String>) {
    if (enMarche && connexion != null) {
      offertsPrincipal = cles
      appliquerRoutes()
    }
  }

  fun etat(service: Service) = etats[service] ?: Etat.DEMARRAGE

  /**
   * The target network comes from deprefixerMeta, falling back to SNAPCHAT when that yields null.
   * The command is dropped when the network does not accept its cmd or has no bridge.
   */
  fun commande(v: JSONObject) {
    (deprefixerMeta(v) ?: Service.SNAPCHAT).let { if (it.accepte(v.optString("cmd"))) ponts[it]?.envoyer(v) }
  }

  fun commande(service: Service, v: JSONObject) {
    // Same acceptance check with an explicit network. A network with no bridge drops the command
    // without any error.
    if (service.accepte(v.optString("cmd"))) ponts[service]?.envoyer(v)
  }

  /**
   * Runs in two steps: lists are read synchronously per service, then threads are read
   * asynchronously behind a generation check.
   */
  private fun chargerCache() {
    // A service that already has any conversation or archive in memory is skipped, so live data is
    // never overwritten by the cache.
    services.forEach { s ->
      if (convs.any { it.service == s } || archives.any { it.service == s }) return@forEach
      CacheConvs.lireListes(s)?.also { liste ->
        liste.avatars.forEach { (id, photo) -> if (id !in avatars) avatars[id] = photo }
        liste.mosaiques.forEach { (id, m) -> if (id !in mosaiques) mosaiques[id] = m }
        // Cached conversations whose id is already in the archives are left out, and the reverse
        // applies on the next line, so one id lands in only one list.
        if (liste.convs.isNotEmpty()) remplacerConvs(convs.toList() + liste.convs.filter { c -> archives.none { it.id == c.id } })
        if (liste.archives.isNotEmpty()) remplacerArchives(archives.toList() + liste.archives.filter { c -> convs.none { it.id == c.id } })
      }
    }
    val gen = generation
    CacheConvs.lireFils(services) { fils ->
      if (gen != generation) return@lireFils
      fils.forEach { fil ->
        fil.medias.forEach { (id, chemin) -> if (id !in medias) medias[id] = chemin }
        val deja = messages[fil.conv]
        // If a thread already came from the bridge, cached messages are merged under it rather
        // than replacing it.
        messages[fil.conv] = if (deja == null) fil.messages else ajouterAnciens(deja, fil.messages)
        // A live "older messages" value is kept over the cached one.
        if (fil.conv !in plusAnciens) plusAnciens[fil.conv] = fil.plus
        // The loading marker stops only if the thread being loaded now has content.
        if (chargement == fil.conv) {
          if (messages[fil.conv].orEmpty().isNotEmpty()) chargement = null
        }
      }
    }
  }

  /** Ajoute des messages anciens sous ceux déjà chargés, ordre de temps tenu. */
  private fun ajouterAnciens(deja: List<Msg>, gardes: List<Msg>): List<Msg> {
    // Example: deja holds received b@20 and c@30 plus local t@40, and gardes holds a@10 and b@20.
    // b is skipped as already seen, giving a@10, b@20, c@30, then t@40. Local messages stay last
    // whatever their time.
    val vus = deja.map { it.id }.toHashSet()
    val (locaux, recus) = deja.partition { it.local }
    val nouveaux = gardes.filter { it.id !in vus }
    return (recus + nouveaux).sortedBy { it.time } + locaux
  }

  /**
   * Fusionne une page reçue du pont avec ce qu'on affichait. Les messages locaux restent en fin
   * de liste ; une page qui fait autorité remplace ce qui tombe dans son intervalle de temps.
   */
  private fun fusionner(liste: List<Msg>, items: List<Msg>, autorite: Boolean): List<Msg> {
    // Local entries in the incoming page are ignored, and duplicate ids are kept once.
    val recus = items.filter { !it.local }.distinctBy { it.id }
    val ids = recus.map { it.id }.toHashSet()
    val tmps = recus.mapNotNull { m -> m.tmpId.takeIf { it.isNotEmpty() } }.toHashSet()
    // With an empty page, debut is greater than fin, so the range checked below is empty and
    // nothing is dropped.
    val debut = recus.minOfOrNull { it.time } ?: Long.MAX_VALUE
    val fin = recus.maxOfOrNull { it.time } ?: Long.MIN_VALUE
    val locaux = ArrayList<Msg>()
    val gardes = ArrayList<Msg>()
    for (m in liste) {
      // An entry already shown is replaced when the page has the same id, or the same tmpId, which
      // is how a confirmed send replaces its placeholder.
      if (m.id in ids || (m.tmpId.isNotEmpty() && m.tmpId in tmps)) continue
      // Msg.localPour is a further match between an entry shown and a received message; a match
      // also drops the entry shown.
      if (recus.any { m.localPour(it) }) continue
      if (m.local) { locaux.add(m); continue }
      // For an authoritative page, a received message inside [debut, fin] that the page no longer
      // contains is dropped. Example: a page spanning times 100 to 200 drops an old entry at 150
      // but keeps one at 90.
      if (autorite && m.time in debut..fin) continue
      gardes.add(m)
    }
    return (recus + gardes).sortedBy { it.time } + locaux
  }

  fun arreter() {
    // The cache is written first, while all state is still in memory.
    CacheConvs.ecrireMaintenant()
    enMarche = false
    // Invalidates every callback of the stopping session, including ones already posted.
    generation++
    ponts.values.forEach { it.arreter() }
    ponts.clear()
    sources.clear()
    connexion?.fermer(); connexion = null
    connexionsAutres.values.forEach { it.fermer() }; connexionsAutres.clear()
    // Unplugs mark syncing. In-memory lists stay as they are; only vider clears them.
    Marques.brancher(null, null)
  }

  private fun changerMode(nouveau: ConfigServeur?) {
    val etaitDemarre = enMarche        // avant que `arreter` ne le baisse
    ConfigServeur.garder(appli, nouveau)
    // Stops, then clears in-memory state and the cache files, so nothing from the old mode leaks
    // into the new one.
    arreter(); vider()
    CacheConvs.toutEffacer()
    // Passage à la connexion directe : le dossier « distant » est effacé.
    if (nouveau == null) File(appli.filesDir, "distant").deleteRecursively()
    serveur = nouveau
    // Restarts only if the app was running before, so a mode change while stopped does not start
    // anything.
    if (etaitDemarre) demarrer(appli)
    surChangementMode?.invoke()
  }

  /** Vide l'état en mémoire des conversations et des réseaux. */
  private fun vider() {
    // archivesVoulues is reset so archives are not requested again automatically after a mode
    // change.
    convs.clear(); archives.clear(); archivesDemandees.clear(); archivesRecues.clear(); archivesVoulues = false
    messages.clear(); plusAnciens.clear(); avatars.clear(); avatarsAuteurs.clear(); mosaiques.clear()
    medias.clear(); echecs.clear(); vignettes.clear(); envois.clear(); reactionsAvant.clear()
    demandes.clear(); telechargements.clear(); ouvrirApres.clear()
    fraiches.clear()
    demandesFil.clear(); Service.entries.forEach { poserEtat(it, Etat.DEMARRAGE) }
    connus.clear()
    servicesBruts = Service.entries; noms.clear(); ecrits.clear()
    erreur = null; chargement = null
  }

  /** Lance le pont mandaté pour le réseau — l'autre serveur routé, ou le serveur personnel. */
  private fun lancer(s: Service) {
    // The routed other server is used only if its connection exists. Otherwise the personal
    // connection is used, and with neither, nothing launches.
    val alt = Routage.serveurDe(s, autres)
    val source = alt?.let { a -> connexionsAutres[a.id]?.let { a.id to it } }
    val cnx = source?.second ?: connexion ?: return
    val gen = generation
    // pont is captured by ev and assigned after construction. Events are applied only while
    // ponts[s] is this same bridge, so events from a replaced bridge are dropped.
    var pont: Pont? = null
    // prefixerMeta runs on the bridge's thread, before the event is posted to the main thread.
    val ev = { v: JSONObject ->
      prefixerMeta(v, s)
      principal.post { if (gen == generation && ponts[s] === pont) nouvelleMeta(v, s) }
    }
    try {
      val nouveau = PontDistant(s.cle, cnx, ev)
      pont = nouveau
      ponts[s] = nouveau
      // sources keeps the other server's id, or loses the entry for the personal server.
      // appliquerRoutes compares it with the current route.
      if (source != null) sources[s] = source.first else sources.remove(s)
    } catch (e: Exception) {
      Log.e("obbelia", "pont ${s.court}", e)
      erreur = t("Le pont ne démarre pas") + " (${s.court}) : ${e.message}"
      // A failed start leaves no bridge for the network and marks it stopped; the error text
      // carries the exception message.
      poserEtat(s, Etat.ARRETE)
    }
  }

  /** Lance le travail du jumelage, dégage le bouton quoi qu'il arrive, montre l'échec. */
  private fun tacheServeur(travail: () -> Unit) {
    // Raised before the thread starts so the button turns busy at once. The finally block posts
    // the reset even when the work throws.
    serveurOccupe = true
    erreurServeur = null
    Thread({
      // Any exception becomes erreurServeur, using its message or, when that is null, its
      // toString.
      try { travail() }
      catch (e: Exception) { val m = e.message ?: e.toString(); principal.post { erreurServeur = m } }
      finally { principal.post { serveurOccupe = false } }
    }, "serveur-jumelage").start()
  }

  fun verifierClient(adresse: String, code: String) {
    val adr = adresse.trim()
    // Non-digits are stripped, so "123 456" and "123-456" both become "123456". Any count other
    // than six is refused before any network call.
    val chiffres = code.filter { it.isDigit() }
    if (adr.isEmpty() || chiffres.length != 6) {
      erreurServeur = t("Entre l'adresse du serveur et le code à 6 chiffres qu'il affiche.")
      return
    }
    tacheServeur {
      // The network check runs on the worker thread; only its result is posted back.
      val v = Jumelage.verifier(adr, chiffres)
      principal.post { verifClient = v }
    }
  }

  fun jumelerClient() {
    // Needs a prior successful verification, otherwise nothing happens. On failure verifClient
    // stays set, so the user can try again.
    val v = verifClient ?: return
    // The device name is read on the main thread before the worker starts.
    val nom = Jumelage.nomAppareil(appli)
    tacheServeur {
      val config = Jumelage.jumeler(v, nom)
      principal.post {
        verifClient = null; choixClient = false; jumelageReussi = true
        // The mode switch runs on the main thread, after the flags that close the pairing screen
        // are set.
        changerMode(config)
      }
    }
  }

  fun refuserVerification() {
    verifClient?.fermer()
    verifClient = null
    erreurServeur = t("Jumelage annulé : les codes ne correspondaient pas.")
  }

  // ── MCP du serveur personnel ────────────────────────────────────────────────────

  fun actionMcp(action: String) {
    // Needs the personal server. A second action while one is running is ignored.
    val cnx = connexion ?: return
    if (mcpOccupe) return
    mcpOccupe = true; mcpErreur = null
    Thread({
      try {
        val r = cnx.commandeMcp(action)
        // The result and its own error text are posted together.
        principal.post { mcp = r; mcpErreur = r.erreur }
      }
      catch (e: Exception) { val m = e.message ?: e.toString(); principal.post { mcpErreur = m } }
      finally { principal.post { mcpOccupe = false } }
    }, "serveur-mcp").start()
  }

  // ── Jumelage des autres serveurs ────────────────────────────────────────────────

  /** Comme [tacheServeur], pour le jumelage d'un autre serveur. */
  private fun tacheAutre(travail: () -> Unit) {
    autreOccupe = true
    erreurAutre = null
    Thread({
      try { travail() }
      catch (e: Exception) { val m = e.message ?: e.toString(); principal.post { erreurAutre = m } }
      finally { principal.post { autreOccupe = false } }
    }, "serveur-jumelage-autre").start()
  }

  fun verifierAutre(adresse: String, code: String) {
    val adr = adresse.trim()
    val chiffres = code.filter { it.isDigit() }
    if (adr.isEmpty() || chiffres.length != 6) {
      erreurAutre = t("Entre l'adresse du serveur et le code à 6 chiffres qu'il affiche.")
      return
    }
    // Known fingerprints are captured before the thread starts: the personal server plus every
    // other server's id. A server already among them is refused after verification instead of
    // being offered.
    val connus = setOfNotNull(serveur?.empreinte) + autres.map { it.id }.toSet()
    tacheAutre {
      val v = Jumelage.verifier(adr, chiffres)
      principal.post {
        if (v.empreinte in connus) { v.fermer(); erreurAutre = t("Ce serveur est déjà jumelé.") }
        else verifAutre = v
      }
    }
  }

  fun jumelerAutre() {
    val v = verifAutre ?: return
    val nom = Jumelage.nomAppareil(appli)
    tacheAutre {
      val config = Jumelage.jumeler(v, nom)
      principal.post {
        verifAutre = null; ajoutAutre = false
        // Checked again after pairing, because the lists can change while the thread runs. A
        // duplicate ends silently.
        if (serveur?.empreinte == config.empreinte) return@post
        if (autres.any { it.id == config.empreinte }) return@post
        // nouveau = true makes the server's first announcement compute its initial routes in
        // servicesAutre. offerts and routes stay empty until then.
        val nouveau = AutreServeur(config = config, nom = Routage.nomParDefaut(config.adresse),
          offerts = emptyList(), routes = emptyList(), nouveau = true)
        autres = autres + nouveau
        AutreServeur.garder(appli, autres)
        // When the app is stopped, the server connects at the next demarrer, which reads the saved
        // list.
        if (enMarche) brancherAutre(nouveau)
      }
    }
  }

  fun refuserVerificationAutre() {
    verifAutre?.fermer()
    verifAutre = null
    erreurAutre = t("Jumelage annulé : les codes ne correspondaient pas.")
  }

  fun routerAutre(id: String, s: Service, oui: Boolean) {
    // Turns the route for one network to this server on or off; changerAutres then restarts the
    // bridges as needed.
    changerAutres(Routage.router(autres, id, s.cle, oui))
  }

  fun retirerAutre(id: String) {
    val a = autres.firstOrNull { it.id == id } ?: return
    // The connection is closed and removed first. The new list no longer routes anything to this
    // server, so its bridges move back to the personal server or stop.
    connexionsAutres.remove(id)?.fermer(); liensAutres.remove(id)
    changerAutres(autres.filterNot { it.id == id })
    // The server's cache folder is deleted unless it shares an address with the personal server.
    if (serveur?.adresse != a.config.adresse) ConnexionServeur.dossierCache(appli, a.config.adresse).deleteRecursively()
  }

  /** L'utilisateur rompt le jumelage : on efface la clé et on revient au choix de la connexion. */
  fun oublierServeur() {
    choixClient = false; verifClient = null; erreurServeur = null
    // The mode switches only when a server is set; in direct mode only the pairing fields are
    // cleared.
    if (serveur != null) changerMode(null)
  }

  // ── Évènements du pont ──────────────────────────────────────────────────────────

  /** Évènements d'état et de compte ; le reste passe à [nouvelle]. */
  private fun nouvelleMeta(v: JSONObject, s: Service) {
    // Snapchat.recevoir consumes some Snapchat events. When it returns true the network is marked
    // not associated and nothing else is processed.
    if (s == Service.SNAPCHAT && Snapchat.recevoir(v)) {
      poserEtat(s, Etat.NON_ASSOCIE)
      return
    }
    when (v.chaine("ev")) {
      "account" -> {
        val nom = v.chaine("name")
        // An empty name removes the stored account name.
        if (nom.isNotEmpty()) noms[s] = nom else noms.remove(s)
      }
      "paired" -> poserEtat(s, Etat.CONNEXION)
      "search" -> recevoirRecherche(v, s)
      "e2ee", "hello" -> {}
      "friend_added" -> recevoirAmiAjoute(v)
      "error" -> {
        val texte = v.chaine("text")
        // Only the length of the error text is logged.
        if (v.chaine("where") == "search") Log.d("obbelia", "search ${s.court} : erreur (${texte.length} car.)")
        // Any react error restores every pending reaction, not just one.
        if (v.chaine("where") == "react") annulerReactions()
        if (v.chaine("where") == "messages") {
          chargement = null
          // Pending thread requests for this network are cleared so they can be sent again.
          demandesFil.removeAll { Service.de(it) == s }
        }
        if (texte.isNotEmpty()) erreur = "${s.court} : ${t(texte)}"
      }
      "state" -> {
        val avant = etat(s)
        // Etat.de maps the state string, with the previous state as fallback.
        val apres = Etat.de(v.chaine("state"), avant)
        poserEtat(s, apres)
        // Only on the transition into PRET: ask for 50 conversations, ask for archives if wanted,
        // and mark the threads as needing a refresh.
        if (apres == Etat.PRET && avant != Etat.PRET) {
          commande(s, JSONObject().put("cmd", "conversations").put("count", 50))
          pretPourArchives(s)
          filsAuPret(s)
        }
        // A network that is no longer associated loses its conversations and archive flags.
        if (apres == Etat.NON_ASSOCIE) oublier(s)
      }
      "users" -> recevoirUtilisateurs(v)
      "pont_ferme" -> pontFerme(s)
      else -> nouvelle(v, s)
    }
  }

  /** Évènements de contenu : conversations, messages, médias, photos. */
  private fun nouvelle(v: JSONObject, s: Service) {
    when (v.chaine("ev")) {
      "sender_avatar" -> {
        val id = v.chaine("id")
        val chemin = v.chaine("path")
        // A service key in the event wins over the network whose bridge sent it.
        val reseau = Service.deCle(v.chaine("service")) ?: s
        if (id.isNotEmpty() && chemin.isNotEmpty()) avatarsAuteurs[reseau.prefixe + id] = chemin
      }
      "avatar" -> {
        val id = v.chaine("conv")
        val chemin = v.chaine("path")
        if (id.isNotEmpty() && chemin.isNotEmpty()) {
          // The photo is recorded in both caches so it survives a restart.
          avatars[id] = chemin; CacheMarques.noterAvatar(id); CacheConvs.noterListes()
        }
      }
      "typing" -> recevoirEcrit(v)
      "messages" -> {
        val id = v.chaine("conv")
        val items = v.optJSONArray("items")
        // A missing items array gives an empty page.
        val recus = (0 until (items?.length() ?: 0)).map { Msg.de(items!!.getJSONObject(it)) }
        val anciens = v.optBoolean("older")
        val cache = v.optBoolean("cache")
        val deja = messages[id].orEmpty()
        if (anciens) {
          // An older page is placed before what is shown, skipping ids already present, without
          // any merge or sort.
          messages[id] = recus.filter { m -> deja.none { it.id == m.id } } + deja
          plusAnciens[id] = v.optBoolean("more")
        } else {
          // A cache page is not authoritative, so it never removes messages; only a live page can.
          val fusion = fusionner(deja, recus, !cache)
          messages[id] = fusion
          // Des messages plus vieux que la page reçue restent : il y en a donc d'autres avant.
          val debut = recus.minOfOrNull { it.time }
          // Example: the page starts at time 500, but the merged thread still holds a received
          // message at 400, so more history exists before the page.
          val reste = debut != null && fusion.any { !it.local && it.time < debut }
          plusAnciens[id] = v.optBoolean("more") || reste
          // Only a live page marks the thread fresh and ends its pending request. A cache page
          // leaves the request pending, so the live page still comes.
          if (!cache) {
            fraiches.add(id)
            demandesFil.remove(id)
          }
        }
        if (chargement == id) {
          // A cached newest page stops the loading marker only if it filled the thread. A live
          // page or an older page always stops it.
          if (!anciens && cache) {
            if (messages[id].orEmpty().isNotEmpty()) chargement = null
          } else {
            chargement = null
          }
        }
        // Only a newest page arriving while the conversation is shown sends a read receipt.
        if (!anciens && visible && ouverte == id) marquerLu(id)
        CacheConvs.noterFil(id)
      }
      "sent" -> {
        val tmp = v.chaine("tmp_id")
        // Any answer without ok gives "ÉCHEC". The status goes to every local message with that
        // tmp id, in any conversation.
        val statut = if (!v.optBoolean("ok")) "ÉCHEC" else "sent"
        // Iterates over a snapshot, because messages is written inside the loop.
        for ((conv, liste) in messages.toMap()) {
          if (liste.any { it.tmpId == tmp && it.local }) {
            messages[conv] = liste.map { if (it.tmpId == tmp && it.local) it.copy(status = statut) else it }
          }
        }
      }
      "media" -> {
        val id = v.chaine("media_id")
        // The request and progress markers are cleared whatever the result.
        demandes.remove(id)
        telechargements.remove(id)
        val chemin = v.chaine("path")
        if (chemin.isNotEmpty()) {
          medias[id] = chemin
          echecs.remove(id)
          // Opened now if the user had asked to open this piece.
          if (ouvrirApres.remove(id)) ouvrirFichier(id, chemin)
          for ((conv, liste) in messages) {
            // Threads whose attachments reference the media are marked for the cache, so the path
            // is saved with them.
            if (liste.any { m -> m.attachments.any { it.mediaId == id } }) CacheConvs.noterFil(conv)
          }
        } else {
          // An empty path means the download failed.
          echecs[id] = true
          ouvrirApres.remove(id)
        }
      }
      "conversation" -> {
        // A missing item ends the whole handler.
        val c = Conv.de(v.optJSONObject("item") ?: return)
        val sansConvs = convs.filter { it.id != c.id }
        val sansArchives = archives.filter { it.id != c.id }
        // The conversation moves between the two lists according to its archived flag.
        if (c.archived) {
          remplacerConvs(sansConvs)
          remplacerArchives(sansArchives + c)
        } else {
          remplacerConvs(sansConvs + c)
          // Rewrites the archives only if the conversation was actually there.
          if (sansArchives.size != archives.size) remplacerArchives(sansArchives)
        }
        // A request to open it is honoured unless the conversation is private.
        if (v.optBoolean("open") && !Marques.estPrivee(c.id)) aOuvrir = c.id
      }
      "message" -> v.optJSONObject("item")?.let { recevoirMessage(Msg.de(it)) }
      "conversations" -> {
        val items = v.optJSONArray("items") ?: return
        erreur = null
        val vus = HashSet<String>()
        // Duplicate ids in the page keep only their first occurrence, through vus.add.
        val liste = (0 until items.length()).map { Conv.de(items.getJSONObject(it)) }.filter { vus.add(it.id) }
        // Either folder "archive" or an archive flag routes the page to the archives.
        if (v.chaine("folder") != "archive" && !v.optBoolean("archive")) {
          // Only this network's conversations are replaced; the other networks' conversations
          // stay.
          remplacerConvs(convs.filter { it.service != s } + liste)
        } else {
          remplacerArchives(archives.filter { it.service != s } + liste)
          // Records that the server really answered with this network's archives.
          archivesRecues[s] = true
        }
      }
      "deleted" -> {
        val id = v.chaine("conv")
        // An event without a conversation id is ignored.
        if (id.isEmpty()) return
        if (convs.any { it.id == id }) remplacerConvs(convs.filter { it.id != id })
        if (archives.any { it.id == id }) remplacerArchives(archives.filter { it.id != id })
        messages.remove(id)
        CacheConvs.noterFil(id)
        Marques.oublier(id)
      }
      "avatars_groupe" -> {
        val id = v.chaine("conv")
        val membres = MembreMosaique.liste(v.optJSONArray("members"))
        if (id.isEmpty() || membres.isEmpty()) return
        mosaiques[id] = membres
        // La photo simple qui n'est que celle d'un membre cède la place à la mosaïque.
        val photo = avatars[id]
        // Example: if the conversation photo equals one member's photo, it is removed so the
        // mosaic shows instead.
        if (photo != null && membres.any { it.photo == photo }) avatars.remove(id)
        CacheConvs.noterListes()
      }
    }
  }

  /** Un message reçu ou confirmé : il remplace sa version locale, met la conversation à jour. */
  private fun recevoirMessage(m: Msg) {
    // A confirmed send can no longer be retried.
    if (m.tmpId.isNotEmpty()) envois.remove(m.tmpId)
    // A reaction rollback waiting on this message is discarded once the message comes back.
    reactionsAvant.remove(m.id)
    val vu = ouverte == m.conv && visible
    val liste = messages[m.conv].orEmpty().toMutableList()
    // Looks for the message by id, then by tmpId, and finally through Msg.localPour.
    var i = liste.indexOfFirst { it.id == m.id || (m.tmpId.isNotEmpty() && it.tmpId == m.tmpId) }
    if (i < 0) i = liste.indexOfFirst { it.localPour(m) }
    var nouveau = false
    if (i >= 0) {
      // A local placeholder replaced by a message not from me counts as a new arrival.
      if (liste[i].local && !m.fromMe) nouveau = true
      liste[i] = m
    } else {
      liste.add(m)
      // Sorts the whole thread by time when there is more than one message.
      if (liste.size > 1) liste.sortBy { it.time }
      nouveau = true
    }
    messages[m.conv] = liste
    CacheConvs.noterFil(m.conv)
    if (nouveau && !m.fromMe) {
      // A new incoming message ends the typing indicator for that conversation.
      if (ecrits.remove(m.conv) != null) Sons.ecritParti(m.conv)
      Sons.recu(m.conv, m.time)
    }
    val c = conv(m.conv)
    if (c != null) {
      // A known message older than the conversation's time leaves the preview as it is. Example:
      // c.time is 1000 and m.time is 900 for an edit, so c is kept and the time stays 1000.
      val base = if (!nouveau && c.time > m.time) c else c.copy(preview = m.apercu(), fromMe = m.fromMe)
      var maj = base.copy(time = maxOf(base.time, m.time))
      // Only a new message from someone else that was not seen marks the conversation unread.
      if (nouveau && !m.fromMe && !vu) maj = maj.copy(unread = true)
      // The conversation is updated in whichever list holds it.
      if (convs.any { it.id == maj.id }) remplacerConvs(convs.map { if (it.id == maj.id) maj else it })
      else remplacerArchives(archives.map { if (it.id == maj.id) maj else it })
    }
    if (nouveau && !m.fromMe) Marques.desarchiverSiRecu(m.conv, m.time)
    if (nouveau && !m.fromMe) {
      if (vu) {
        val lu = JSONObject().put("cmd", "read").put("conv", m.conv).put("msg", m.id)
        // Read receipts on Snapchat carry an auto flag.
        if (Service.de(m.conv) == Service.SNAPCHAT) lu.put("auto", true)
        commande(lu)
        // A message seen on screen is acknowledged and never notified.
        return
      }
      // No notification for private conversations, for conversations RegroupementAuto marks as
      // promo, or when notificationPermise refuses.
      if (!Marques.estPrivee(m.conv) && !RegroupementAuto.promo(c) && notificationPermise(m.conv)) {
        notifier?.invoke(m, c)
      }
    }
  }

  /** Remplace la liste, triée du plus récent au plus ancien. */
  private fun remplacerConvs(neuves: List<Conv>) {
    // Also records the list for Raccourcis, which remplacerArchives does not do.
    val liste = neuves.sortedByDescending { it.time }
    convs.clear(); convs.addAll(liste)
    CacheMarques.noter(liste)
    CacheConvs.noterListes()
    Raccourcis.noter()
  }

  /** Remplace les archives, triées du plus récent au plus ancien. */
  private fun remplacerArchives(neuves: List<Conv>) {
    val liste = neuves.sortedByDescending { it.time }
    archives.clear(); archives.addAll(liste)
    CacheMarques.noter(liste)
    CacheConvs.noterListes()
  }

  /**
   * Looks in the live list first, then in the archives.
   */
  fun conv(id: String) = convs.firstOrNull { it.id == id } ?: archives.firstOrNull { it.id == id }

  fun archiveeObbelia(id: String) = Marques.estArchivee(id)
  /** Archivée sur le réseau ou chez Obbelia. */
  fun estArchivee(c: Conv) = c.archived || archives.any { it.id == c.id } || archiveeObbelia(c.id)

  // ── Dossiers ────────────────────────────────────────────────────────────────────

  /** La Boîte : ce qui n'est ni archivé chez Obbelia, ni privé, ni indésirable. */
  val boite get() = convs.filter {
    // Each read recomputes the filter from the current marks.
    !archiveeObbelia(it.id) && !Marques.estPrivee(it.id) && !Marques.estSpam(it.id)
  }

  /** Synonyme de [boite]. */
  val inbox get() = boite

  /** Toutes les archives : celles des réseaux et l'archivage chez Obbelia, sans doublon. */
  val toutesArchives get() =
    (archives.toList() + convs.filter { archiveeObbelia(it.id) })
      .distinctBy { it.id }.filter { !Marques.estPrivee(it.id) && !Marques.estSpam(it.id) }
      .sortedByDescending { it.time }

  /** Les conversations privées : masquées de la Boîte. */
  val privees get() = (convs.toList() + archives.toList())
    .filter { Marques.estPrivee(it.id) }.distinctBy { it.id }.sortedByDescending { it.time }

  /**
   * Drops the network's conversations from both lists and its archive flags; its message threads
   * are kept.
   */
  private fun oublier(s: Service) {
    if (convs.any { it.service == s }) remplacerConvs(convs.filterNot { it.service == s })
    if (archives.any { it.service == s }) remplacerArchives(archives.filterNot { it.service == s })
    archivesDemandees.remove(s)
    archivesRecues.remove(s)
  }

  /** L'intention de charger les archives, mémorisée : un pont qui devient prêt redemande les siennes. */
  private var archivesVoulues = false

  private fun pretPourArchives(s: Service) {
    // Acts only after chargerArchives has run once. Clearing the mark lets the request go out
    // again.
    if (!archivesVoulues) return
    archivesDemandees.remove(s)
    demanderArchives(s)
  }

  private fun demanderArchives(s: Service) {
    // Un seul essai par service, tant que la demande n'est pas effacée.
    if (archivesDemandees.put(s, true) == true) return
    // Asks for up to 100 archived conversations.
    commande(s, JSONObject().put("cmd", "conversations").put("folder", "archive").put("count", 100))
  }

  fun chargerArchives() {
    archivesVoulues = true
    // Networks not ready yet get their request later from pretPourArchives, when they become
    // ready.
    Service.entries.forEach { if (pret(it)) demanderArchives(it) }
  }

  /** Vrai si des archives demandées ne sont pas encore arrivées. */
  val archivesEnAttente get() = archivesDemandees.keys.any { archivesRecues[it] != true }

  private fun pontFerme(s: Service) {
    if (!enMarche) return
    // Marks the network stopped, then tries again after 5 s.
    poserEtat(s, Etat.ARRETE)
    principal.postDelayed({
      if (!enMarche) return@postDelayed
      // No relaunch once stopped, when a live bridge is already stored for the network, or when
      // the network is no longer visible.
      if (ponts[s]?.vivant() == true) return@postDelayed
      // lancer replaces ponts[s] with a new bridge; events from the old one are then dropped.
      if (s in services) lancer(s)
    }, 5000)
  }

  fun ouvrir(id: String) {
    // Set first, so a page arriving for this id sends its read receipt.
    ouverte = id
    val nonVide = !messages[id].isNullOrEmpty()
    // Un fil pas encore rafraîchi est redemandé ; `chargement` ne s'allume que sur un fil vide.
    if (id !in fraiches) {
      if (!nonVide) chargement = id
      demanderFil(id)
    }
    // Marks read only when the thread has content and the network is ready. Otherwise the later
    // "messages" event does it.
    if (nonVide && pret(Service.de(id))) marquerLu(id)
  }

  fun prechargerFil(id: String) {
    // Preloads without touching chargement or ouverte.
    if (id !in fraiches) demanderFil(id)
  }

  private fun demanderFil(id: String) {
    // Un seul envoi par fil tant que la demande est en cours.
    if (!demandesFil.add(id)) return
    // Asks for 60 messages; commande picks the network from the conversation id.
    commande(JSONObject().put("cmd", "messages").put("conv", id).put("count", 60))
  }

  /**
   * Le pont d'un réseau vient d'être prêt : ses fils seront redemandés, et le fil ouvert
   * l'est tout de suite.
   */
  private fun filsAuPret(s: Service) {
    // Clears freshness and pending requests so the threads are asked for again; the open one is
    // fetched right away.
    fraiches.removeAll { Service.de(it) == s }
    demandesFil.removeAll { Service.de(it) == s }
    ouverte?.let { if (Service.de(it) == s) ouvrir(it) }
  }

  fun plusVieux(id: String) {
    val list = messages[id] ?: return
    // The oldest received message is the cursor, sent both as an id and as a time.
    val plusVieux = list.firstOrNull { !it.local } ?: return
    // Ignored while this conversation is already loading.
    if (chargement == id) return
    chargement = id
    commande(JSONObject().put("cmd", "messages").put("conv", id).put("count", 60)
      .put("before", plusVieux.id).put("before_time", plusVieux.time))
  }

  /** Marque lu tout ce que l'on a vu. */
  fun marquerLu(id: String) {
    // The last received message is the read mark. With none, no command is sent, but the unread
    // flag is still cleared.
    val dernier = messages[id]?.lastOrNull { !it.local }
    if (dernier != null) commande(JSONObject().put("cmd", "read").put("conv", id).put("msg", dernier.id))
    if (convs.any { it.id == id && it.unread })
      remplacerConvs(convs.map { if (it.id == id) it.copy(unread = false) else it })
  }

  /** Marque lues toutes les conversations d'une liste. Sans identifiant de message pour un fil pas encore chargé. */
  fun marquerTousLus(ids: Collection<String>) {
    // Duplicate ids are removed; an empty collection does nothing.
    val ids = ids.toSet()
    if (ids.isEmpty()) return
    ids.forEach { id ->
      val obj = JSONObject().put("cmd", "read").put("conv", id)
      messages[id]?.lastOrNull { !it.local }?.let { obj.put("msg", it.id) }
      commande(obj)
    }
    if (convs.any { it.id in ids && it.unread })
      remplacerConvs(convs.map { if (it.id in ids) it.copy(unread = false) else it })
  }

  fun pret(service: Service) = etat(service) == Etat.PRET

  fun archiver(id: String, archiver: Boolean) { Marques.archiver(id, archiver) }

  // ── Recherche de contacts ───────────────────────────────────────────────────────

  /** Lance la recherche sur les réseaux prêts (tous, ou ceux de [montre]) ; 2 caractères minimum. */
  fun chercherContacts(texte: String, montre: Set<Service>? = null) {
    val q = texte.trim()
    // The same query with the same network filter is not sent again.
    if (q == requeteContacts && montre == servicesContacts) return
    requeteContacts = q
    servicesContacts = montre
    rechercheRepondue = ""
    resultatsMeta.clear()
    // Example: "a" clears the results and sends nothing, while "ab" goes to every ready network,
    // or only to those in montre.
    if (q.length < 2) return
    for (s in services) {
      if (pret(s) && (montre == null || s in montre)) {
        commande(s, JSONObject().put("cmd", "search").put("text", q))
      }
    }
  }

  /** Résultats d'un réseau : ils remplacent ses anciens résultats, ceux des autres restent. */
  private fun recevoirRecherche(v: JSONObject, s: Service) {
    val items = v.optJSONArray("items")
    val q = v.chaine("query")
    Log.d("obbelia", "search ${s.court} : requête ${q.length} car., ${items?.length() ?: 0} résultat(s)" +
      (if (q == requeteContacts) "" else " (périmée)"))
    if (q != requeteContacts) return
    rechercheRepondue = q
    // Entries missing an id or a name are dropped.
    val trouves = (0 until (items?.length() ?: 0)).mapNotNull { i ->
      val o = items!!.optJSONObject(i) ?: return@mapNotNull null
      val id = o.chaine("id")
      val nom = o.chaine("name")
      if (id.isEmpty() || nom.isEmpty()) null else id to nom
    }
    // Results from other networks are kept, identified by Service.de applied to each result id.
    val autresReseaux = resultatsMeta.filter { Service.de(it.first) != s }
    resultatsMeta.clear()
    resultatsMeta.addAll(autresReseaux + trouves.distinctBy { it.first })
  }

  // ── Entre amis ───────────────────────────────────────────────────────────────────

  fun chercherUtilisateurs(texte: String) {
    val q = texte.trim()
    // Needs three characters and a ready Snapchat bridge; otherwise the previous results stay.
    if (q.length < 3 || !pret(Service.SNAPCHAT)) return
    utilisateurs.clear(); rechercheAmis = q; rechercheAmisFinie = false
    commande(Service.SNAPCHAT, JSONObject().put("cmd", "search_users").put("text", q))
    // Sans réponse après 25 secondes, on rend la main.
    principal.postDelayed({
      // The timeout fires only if the same query is still waiting.
      if (rechercheAmis == q && !rechercheAmisFinie) {
        rechercheAmisFinie = true
        erreur = t("Snapchat n'a pas répondu. Réessaie dans un instant.")
      }
    }, 25_000)
  }

  fun oublierUtilisateurs() { utilisateurs.clear(); rechercheAmis = ""; rechercheAmisFinie = false }

  private fun recevoirUtilisateurs(v: JSONObject) {
    // Answers to an older query are ignored.
    if (v.chaine("query") != rechercheAmis) return
    val items = v.optJSONArray("items")
    utilisateurs.clear()
    for (i in 0 until (items?.length() ?: 0)) {
      val o = items!!.optJSONObject(i) ?: continue
      val id = o.chaine("id")
      if (id.isNotEmpty()) utilisateurs.add(Trouve(id, o.chaine("name"), o.chaine("username"),
        o.optBoolean("friend"), o.optBoolean("requested")))
    }
    rechercheAmisFinie = true
  }

  fun ajouterAmi(id: String) {
    if (id in ajoutsEnCours) return
    ajoutsEnCours.add(id)
    // The number field carries the user id.
    commande(Service.SNAPCHAT, JSONObject().put("cmd", "add_friend").put("number", id))
  }

  private fun recevoirAmiAjoute(v: JSONObject) {
    val id = v.chaine("user")
    // The pending mark is cleared whatever the result; only a success marks the request as sent.
    ajoutsEnCours.remove(id)
    if (!v.optBoolean("ok")) return
    val i = utilisateurs.indexOfFirst { it.id == id }
    if (i >= 0) utilisateurs[i] = utilisateurs[i].copy(demande = true)
  }

  // ── Nouveau message / groupe ─────────────────────────────────────────────────────

  fun nouvelleConversation(service: Service, numero: String) =
    commande(service, JSONObject().put("cmd", "new")
      .put("number", numero.removePrefix(service.prefixe)))

  /**
   * The name is trimmed; the members are sent as given.
   */
  fun creerGroupe(service: Service, membres: List<String>, nom: String) =
    commande(service, JSONObject().put("cmd", "create_group")
      .put("members", JSONArray().also { a -> membres.forEach { a.put(it) } })
      .put("name", nom.trim()))

  fun supprimer(id: String) {
    // The delete is sent first, and the local copies are removed without waiting for an answer.
    commande(JSONObject().put("cmd", "delete").put("conv", id))
    remplacerConvs(convs.filterNot { it.id == id })
    remplacerArchives(archives.filterNot { it.id == id })
    messages.remove(id)
    CacheConvs.noterFil(id)
    Marques.oublier(id)
  }

  // ── Envoi ────────────────────────────────────────────────────────────────────────

  /**
   * Envoie un texte. Le message apparaît aussitôt (en envoi), puis le pont le confirme.
   * [emojiRapide] est transmis au son d'envoi.
   */
  fun envoyer(conv: String, texte: String, emojiRapide: Boolean = false): String? {
    // Empty text after trimming returns null, and nothing is shown or sent.
    val texte = texte.trim()
    if (texte.isEmpty()) return null
    envoiSeq++
    val now = System.currentTimeMillis()
    // The tmp id joins the time and a counter, such as "obbelia_<millis>_3", so two sends in the
    // same millisecond stay distinct.
    val tmp = "obbelia_${now}_$envoiSeq"
    // The placeholder uses the tmp id as its own id and starts with status ENVOI.
    val provisoire = Msg(tmp, conv, texte, "", true, "", now, "ENVOI", "", tmp, emptyList(), emptyList())
    messages[conv] = messages[conv].orEmpty() + provisoire
    Sons.envoi(conv, emojiRapide)

    val commande = JSONObject().put("cmd", "send").put("conv", conv).put("text", texte).put("tmp_id", tmp)
    // The JSON is kept for reessayer until recevoirMessage sees the confirmation.
    envois[tmp] = commande.toString()
    this.commande(commande)
    return tmp
  }

  /** Envoie un fichier ; il apparaît aussitôt avec son aperçu local. */
  fun envoyerFichier(
    conv: String, fichier: File, mime: String, nom: String, texte: String, vignette: String?,
  ): String {
    envoiSeq++
    val now = System.currentTimeMillis()
    val tmp = "obbelia_${now}_$envoiSeq"
    // The "local:" id maps to the file itself, so the preview shows before upload. ouvrirPiece
    // never tries to download these.
    val local = "local:${fichier.path}"
    medias[local] = fichier.path
    if (vignette != null) {
      vignettes[local] = vignette
    }
    val (largeur, hauteur) =
      if (mime.startsWith("image/")) {
        // A bounds-only decode reads the image size without loading the pixels. A failed decode
        // reports -1, which coerceAtLeast turns into 0.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(fichier.path, options)
        options.outWidth.toLong().coerceAtLeast(0L) to options.outHeight.toLong().coerceAtLeast(0L)
      } else { 0L to 0L }
    val piece = Piece(local, "", mime, nom, fichier.length(), largeur, hauteur)
    val provisoire = Msg(tmp, conv, texte, "", true, "", now, "ENVOI", "", tmp, listOf(piece), emptyList())
    messages[conv] = messages[conv].orEmpty() + provisoire
    Sons.envoi(conv, false)

    val dico = JSONObject().put("cmd", "send_media").put("conv", conv).put("path", fichier.path)
      .put("tmp_id", tmp).put("mime", mime)
    // Text is added only when present.
    if (texte.isNotEmpty()) dico.put("text", texte)
    envois[tmp] = dico.toString(); commande(dico)
    return tmp
  }

  fun peutReessayer(tmp: String) = envois.containsKey(tmp)

  fun reessayer(conv: String, tmp: String) {
    // Works only while the send is kept. The placeholder returns to ENVOI, and the same JSON is
    // resent with the same tmp id so the confirmation matches.
    val c = envois[tmp] ?: return
    messages[conv] = messages[conv].orEmpty().map { if (it.tmpId == tmp) it.copy(status = "ENVOI") else it }
    commande(JSONObject(c))
  }

  /** Pose ou retire sa propre réaction avant que le serveur confirme. */
  fun reagir(conv: String, msg: String, emoji: String) {
    val liste = messages[conv] ?: return
    val cible = liste.firstOrNull { it.id == msg } ?: return
    // Messages still local cannot take a reaction.
    if (cible.local) return
    val garde = cible.reactions.filterNot { it.fromMe }
    val leTien = cible.reactions.firstOrNull { it.fromMe }
    val final = if (leTien?.emoji == emoji) "" else emoji          // re-taper la même retire
    // Only the state before the first tap is kept, so several taps roll back to where they
    // started.
    if (msg !in reactionsAvant) reactionsAvant[msg] = conv to cible.reactions
    // My reaction is recorded with an empty sender and fromMe set.
    val nouvelles = garde + (if (final.isEmpty()) emptyList() else listOf(Reaction(final, "", true)))
    messages[conv] = liste.map { if (it.id == msg) it.copy(reactions = nouvelles) else it }
    commande(JSONObject().put("cmd", "react").put("conv", conv).put("id", msg).put("emoji", final))
  }

  /** Le serveur a refusé la réaction : on remet les réactions d'avant. */
  private fun annulerReactions() {
    // Every pending rollback is applied and then cleared, since the error does not name a message.
    reactionsAvant.forEach { (idMsg, etat) ->
      val (conv, anciennes) = etat
      messages[conv]?.let { list -> messages[conv] = list.map { if (it.id == idMsg) it.copy(reactions = anciennes) else it } }
      CacheConvs.noterFil(conv)
    }
    reactionsAvant.clear()
  }

  fun telecharger(p: Piece, original: Boolean = false) {
    val id = p.mediaId
    // aDemanderMedia decides from whether the media is already stored, already requested or
    // already failed.
    if (!aDemanderMedia(id, id in medias, id in demandes, id in echecs)) return
    // Noté avant l'envoi : deux demandes ne partent pas pour le même média.
    demandes.add(id)
    telechargements[id] = true
    val dico = JSONObject().put("cmd", "download").put("media_id", id)
      .put("key", p.key).put("mime", p.mime)
    // full asks for the original rather than a preview.
    if (original) dico.put("full", true)
    commande(dico)
  }

  fun ouvrirPiece(p: Piece) {
    val id = p.mediaId
    // A piece without a media id cannot be opened.
    if (id.isEmpty()) return
    if (id in medias) {
      val chemin = medias[id]
      // A recorded path whose file has gone is removed, so the media is downloaded again.
      if (chemin != null && File(chemin).isFile) {
        Fichiers.ouvrir(appli, chemin, p.mime, p.name)
        return
      }
      medias.remove(id)
    }
    // A local file cannot be downloaded, so a missing one is marked failed.
    if (id.startsWith("local:")) {
      echecs[id] = true
      return
    }
    echecs.remove(id)
    // Remembered so the "media" event opens the file with this piece's mime type and name.
    ouvrirApres.add(id); piecesOuvertes[id] = p
    telecharger(p, original = true)   // ouvrir = recevoir l'original, pas l'aperçu
  }

  private fun ouvrirFichier(id: String, chemin: String) {
    // Without a remembered piece, the file opens with an empty mime type and name.
    val p = piecesOuvertes.remove(id)
    Fichiers.ouvrir(appli, chemin, p?.mime ?: "", p?.name ?: "")
  }

  /** Indicateur « en train d'écrire » reçu du pont. */
  private fun recevoirEcrit(v: JSONObject) {
    val id = v.chaine("conv")
    if (id.isEmpty()) return
    // An "off" event removes the indicator and plays the sound only if one was shown.
    if (!v.optBoolean("on")) {
      if (ecrits.remove(id) != null) Sons.ecritParti(id)
      return
    }
    val cadre = Ecrit(v.chaine("name"), System.currentTimeMillis())
    // The sound plays only for a new indicator. A renewal stores a new cadre, so the earlier timer
    // finds a different object and leaves it alone.
    if (ecrits.put(id, cadre) == null) Sons.ecrit(id)
    // L'indicateur s'efface après six secondes sans renouvellement ; seul celui posé ici est retiré.
    principal.postDelayed({ if (ecrits[id] === cadre) { ecrits.remove(id); Sons.ecritParti(id) } }, 6000)
  }

  /** Une personne trouvée dans l'annuaire. */
  data class Trouve(
    val id: String,
    val nom: String,
    val pseudo: String,
    val ami: Boolean,
    val demande: Boolean,
  )
}
