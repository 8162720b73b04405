package ca.obbelia.android

import android.content.Context
import android.util.Base64
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * Une connexion persistante à un serveur Obbelia distant.
 *
 * Les commandes partent et les événements reviennent par service.
 *
 * Les fichiers référencés par un évènement (chemin `/...` dans les
 * JSON) sont téléchargés depuis le serveur par le lien et mis en
 * cache local.
 */
class ConnexionServeur(
    private val config: ConfigServeur,
    private val cache: File,
    private val surServices: (List<String>) -> Unit = {},
    private val surLien: (connecte: Boolean, erreur: String?) -> Unit = { _, _ -> },
    private val surMarques: ((JSONObject?) -> Unit)? = null,
) {
    companion object {
        /** Passé ce délai, un fichier déjà vérifié est redemandé au
         *  serveur. */
        private const val RECHECK_MS = 10 * 60 * 1000L

        /** Dossier de cache d'un serveur, distinct par adresse. */
        fun dossierCache(ctx: Context, adresse: String): File {
            // Any character other than a letter, digit, dot or dash becomes an underscore, so
            // "host:443" gives "host_443".
            val nom = adresse.trim().map { c ->
                if (c.isLetterOrDigit() || c == '.' || c == '-') c else '_'
            }.joinToString("")
            return File(ctx.filesDir, "distant/$nom").apply { mkdirs() }
        }
    }

    @Volatile
    var ferme = false
        private set
    /** Vrai après un premier branchement : l'état annoncé pendant
     *  une coupure devient alors « reconnecting ». */
    @Volatile
    private var dejaConnecte = false

    // ── État de noyau : le lien, les abonnés ──

    private val verrou = Any()
    private var lienCourant: Lien? = null
    private val abonnes = ConcurrentHashMap<String, (JSONObject) -> Unit>()
    private val attentesFichier =
        ConcurrentHashMap<Long, LinkedBlockingQueue<JSONObject>>()
    // Ids start at 1, so the -1 used for a missing id in trame() never matches a wait.
    private val idFichier = AtomicLong(1)
    /** Trames émises pendant que le lien est mort, puis rejouées. */
    private val aRejouer = mutableListOf<String>()

    /** Instant de la coupure courante (0 si connecté). Les trames
     *  seront rejouées à la reconnexion. */
    @Volatile var coupeDepuis: Long = System.currentTimeMillis()
        private set

    /** Services offerts par le serveur, reçus à l'authentification. */
    @Volatile var services: List<String> = emptyList()
        private set

    /** Fichiers déjà vérifiés : cache local avec la date de la
     *  dernière vérification. Passé RECHECK_MS, le fichier est
     *  redemandé au serveur. */
    private val verifies = ConcurrentHashMap<String, Pair<File, Long>>()

    /** Photos locales connues (clé = chemin distant). */
    private val photosLocales = ConcurrentHashMap<String, String>()

    fun photoLocale(distant: String): String? {
        val vue = photosLocales[distant]
        // A remembered local photo is used only if the file still exists. Otherwise the cache name
        // derived from the remote path is tried.
        if (vue != null && File(vue).isFile) return vue
        val repli = File(cache, nomLocal(distant))
        return repli.takeIf { it.isFile }?.path
    }

    /** Envoie une photo locale vers le stockage du serveur ; renvoie
     *  son chemin distant. */
    fun televerserPhoto(local: File): String {
        val distant = televerser(local, garder = "contact")
        photosLocales[distant] = local.path
        return distant
    }

    /**
     * Un unique fil d'écriture : il lit l'identité du lien courant
     * au moment de traiter, alors une trame passée en queue juste
     * avant une reconnexion part bien vers le NOUVEAU lien. C'est
     * aussi ce qui garantit l'ordre des trames.
     */
    private val ecrivain: ExecutorService =
        Executors.newSingleThreadExecutor { Thread(it, "serveur-ecriture") }

    /**
     * Distribution des événements aux écrans : UN seul fil, pour
     * garder leur ordre.
     */
    private val distribuer: ExecutorService =
        Executors.newSingleThreadExecutor { Thread(it, "serveur-evenements") }

    /** Événements de médias, dont le fichier doit être téléchargé :
     *  volontairement hors du fil de distribution. */
    private val mediasLourds: ExecutorService =
        Executors.newSingleThreadExecutor { Thread(it, "serveur-medias") }

    init {
        // This block must stay below the executor fields: Kotlin runs initializers in declaration
        // order, and boucle() uses ecrivain, distribuer and mediasLourds, which would still be
        // null if the thread started earlier.
        Thread({ boucle() }, "serveur-connexion").start()
    }

    /**
     * Lance une tâche sur un ExecutorService s'il est encore actif.
     * `RejectedExecutionException` peut survenir quand `fermer()` a
     * été appelé entre deux vérifications — c'est attendu, on
     * l'avale silencieusement.
     */
    private fun tourner(ex: ExecutorService, task: () -> Unit) {
        try {
            ex.execute(task)
        } catch (_: RejectedExecutionException) {
            // Le fil a été fermé : l'événement n'a plus de destinataire.
        }
    }

    /** Abonne l'écran à un service et demande au serveur de le
     *  rejouer. Sans lien, l'écran reçoit un état « connecting » ou
     *  « reconnecting ». */
    fun abonner(svc: String, surNouvelle: (JSONObject) -> Unit) {
        // The link is read before the subscription is recorded. With no link, the screen gets a
        // connection state instead of a replay request.
        val lien = synchronized(verrou) { lienCourant }
        abonnes[svc] = surNouvelle
        if (lien == null) {
            val etat = if (dejaConnecte) "reconnecting" else "connecting"
            tourner(distribuer) {
                surNouvelle(JSONObject().put("ev", "state").put("state", etat))
            }
        } else {
            envoyerLigne(JSONObject().put("rejouer", svc).toString())
        }
    }

    fun desabonner(svc: String) { abonnes.remove(svc) }

    fun fermer() {
        ferme = true
        // Closing the link ends the read loop in boucle(), which then sees ferme and returns.
        synchronized(verrou) { lienCourant }?.fermer()
        ecrivain.shutdown()
        distribuer.shutdown()
        mediasLourds.shutdown()
    }

    /** Remet un évènement à l'abonné d'un service. */
    private fun vers(svc: String, ev: JSONObject) {
        abonnes[svc]?.invoke(ev)
    }

    private fun versTous(ev: JSONObject) {
        tourner(distribuer) {
            // Each subscriber gets its own copy of the event, so one screen changing it cannot
            // affect what another screen receives.
            for ((_, f) in abonnes) f(JSONObject(ev.toString()))
        }
    }

    /** Écrit une trame (ou la met en attente si le lien est mort).
     *  Passe toujours par le fil d'écriture : jamais bloquant pour
     *  l'appelant, et jamais deux écrivains à la fois. */
    private fun envoyerLigne(ligne: String) {
        tourner(ecrivain) {
            val lien = synchronized(verrou) {
                val courant = lienCourant
                if (courant == null) {
                    // Borné : une coupure longue ne doit pas grossir
                    // en mémoire.
                    if (aRejouer.size >= 500) aRejouer.removeAt(0)
                    aRejouer.add(ligne)
                }
                courant
            } ?: return@tourner
            try {
                lien.ecrire(ligne)
            } catch (_: Exception) {
                // Le lien vient de mourir (en pleine écriture, entre le
                // test et l'envoi) : cette trame sera rejouée à la
                // reconnexion plutôt que signalée.
                lien.fermer()
                // The line that failed mid-write is added to the end of the replay list.
                synchronized(verrou) { aRejouer.add(ligne) }
            }
        }
    }

    /** Envoie des marques de lecture au serveur. Renvoie false si le
     *  lien est mort. */
    fun envoyerMarques(trame: JSONObject): Boolean {
        // Marks are not kept for replay. true only means the frame was queued, not that it was
        // written.
        val lien = synchronized(verrou) { lienCourant } ?: return false
        val texte = trame.toString()
        tourner(ecrivain) {
            try { lien.ecrire(texte) }
            catch (_: Exception) { lien.fermer() }
        }
        return true
    }

    /** Envoie une commande à un service (téléverse d'abord les
     *  médias locaux). */
    fun envoyer(svc: String, commande: JSONObject) {
        when (commande.chaine("cmd")) {
            "send_media" -> {
                if (commande.chaine("path").isEmpty()) {
                    envoyerLigne(JSONObject().put("svc", svc).put("cmd", commande).toString())
                    return
                }
                // The command is copied before the upload thread replaces "path", so the caller's
                // object is never modified.
                val c = JSONObject(commande.toString())
                Thread({
                    try {
                        val chemin = televerser(File(c.chaine("path")))
                        c.put("path", chemin)
                        envoyerLigne(JSONObject().put("svc", svc).put("cmd", c).toString())
                    } catch (e: Exception) {
                        Log.w("obbelia-serveur", "téléversement : ${e.message}")
                        tourner(distribuer) {
                            vers(svc, JSONObject().put("ev", "error").put("where", "send")
                                .put("text", e.message ?: "?"))
                            vers(svc, JSONObject().put("ev", "sent")
                                .put("conv", c.opt("conv"))
                                .put("tmp_id", c.opt("tmp_id"))
                                .put("ok", false))
                        }
                    }
                }, "serveur-televersement").start()
            }
            "quit" -> Unit
            else -> envoyerLigne(JSONObject().put("svc", svc).put("cmd", commande).toString())
        }
    }

    // ── Le cycle de connexion ──

    private fun connecter(): Lien {
        val accueil = ouvrir(config.adresse, config.empreinte)
        try {
            val lien = accueil.lien
            lien.ecrire(JSONObject().put("auth", JSONObject().put("jeton", config.jeton)).toString())
            val rep = lien.lire()
            erreurDe(rep)?.let { throw ErreurLien(t(it), refus = true) }
            if (rep.chaine("auth") != "ok") throw ErreurLien(t("réponse inattendue du serveur"))
            services = rep.optJSONArray("services").chaines()
            // Délai de lecture : sans trame du serveur pendant ce
            // temps, le lien est tenu pour mort.
            accueil.lien.delai(SILENCE_MAX_MS)
            return accueil.lien
        } catch (e: ErreurLien) {
            accueil.lien.fermer()
            throw e
        } catch (e: Exception) {
            accueil.lien.fermer()
            // Any other failure becomes an ErreurLien without refus or empreinte, so it falls
            // under the normal backoff rather than the one-minute retry.
            throw ErreurLien("${t("serveur injoignable")} : ${e.message ?: e}")
        }
    }

    private fun boucle() {
        var delai = 1000L
        var derniereErreur = ""
        var etatBrancheMontre = false
        while (!ferme) {
            val lien: Lien
            try {
                lien = connecter()
            } catch (e: ErreurLien) {
                val msg = e.message ?: ""
                // Journal dédupliqué : une erreur durable donne UNE
                // ligne, puis plus rien tant qu'elle ne change pas.
                if (msg != derniereErreur) {
                    Log.w("obbelia-serveur", "serveur ${config.adresse} : $msg")
                    surLien(false, msg)
                    // Only fingerprint and refusal errors reach the screens. Network errors only
                    // update the link state.
                    if (e.empreinte || e.refus) {
                        // L'erreur doit se voir à l'écran.
                        versTous(JSONObject().put("ev", "error").put("where", "serveur")
                            .put("text", msg))
                    }
                    derniereErreur = msg
                }
                // The connecting state is announced only once per outage, not on every failed
                // attempt.
                if (!etatBrancheMontre) {
                    etatBrancheMontre = true
                    versTous(JSONObject().put("ev", "state")
                        .put("state", if (dejaConnecte) "reconnecting" else "connecting"))
                }
                // Une empreinte ne se négocie pas, un refus de jeton
                // ne se corrige pas en martelant ; mais le réseau peut
                // revenir — un essai par minute.
                if (e.empreinte || e.refus) delai = 60_000L
                dormir(delai)
                // Backoff doubles up to 30 s: 1, 2, 4, 8, 16, then 30 s. After a token refusal or
                // fingerprint error the delay is 60 000, which this test leaves unchanged.
                if (delai < 30_000L) delai = minOf(delai shl 1, 30_000L)
                continue
            }
            // If fermer() ran while connecting, the fresh link is closed here, because fermer()
            // could not see it.
            if (ferme) { lien.fermer(); return }
            Log.i("obbelia-serveur", "branché au serveur ${config.adresse}")
            dejaConnecte = true
            surLien(true, null)
            val rejouer: List<String>
            // lienCourant is set and aRejouer emptied under the same lock. A line handled before
            // this point is queued for replay, and one handled after it goes straight to the new
            // link, so no line lands in both places.
            synchronized(verrou) {
                lienCourant = lien
                coupeDepuis = 0
                rejouer = ArrayList(aRejouer)
                aRejouer.clear()
            }
            // Un service demandé mais NON offert : l'écran doit le
            // savoir. Sinon il attend un événement qui ne viendra
            // jamais.
            surServices(services)
            for (svc in abonnes.keys) {
                // Each subscribed service that the server does not offer receives an error event.
                if (svc !in services) tourner(distribuer) {
                    vers(svc, JSONObject().put("ev", "error").put("where", "serveur")
                        .put("text", "${t("le serveur n'offre pas")} ${svc}"))
                }
            }
            for (l in rejouer) envoyerLigne(l)

            // Boucle de lecture : les trames serveur, jusqu'à la
            // coupure. `ligne()` renvoie null à la fermeture ; une
            // exception (délai dépassé) coupe aussi : dans les deux
            // cas on reconnecte.
            try {
                while (!ferme) {
                    val ligne = lien.ligne() ?: break
                    if (ligne.isBlank()) continue
                    trame(ligne, lien)
                }
            } catch (_: Exception) {}

            synchronized(verrou) {
                lienCourant = null
            }
            coupeDepuis = System.currentTimeMillis()
            lien.fermer()
            // Une requête en vol ne recevra jamais sa réponse par un
            // lien mort : on la libère maintenant, plutôt que de lui
            // laisser toute son attente.
            val perdu = JSONObject().put("erreur", t("connexion perdue"))
                .put("fin", true)
            // Each pending wait gets a reply with "erreur" and fin set, so callers blocked in poll
            // wake at once. telecharger and televerser then fail on the erreur, and commandeMcp
            // fails because there is no port.
            for (q in attentesFichier.values) q.offer(perdu)
            attentesFichier.clear()
            // L'écran est prévenu de la coupure par des marques nulles.
            surMarques?.let { tourner(distribuer) { it(null) } }
            if (ferme) return
            surLien(false, null)
            Log.w("obbelia-serveur", "serveur ${config.adresse} : connexion perdue")
            versTous(JSONObject().put("ev", "state").put("state", "reconnecting"))
            dormir(1000)
            // After a lost link, retries restart at 2 s. Clearing derniereErreur makes the first
            // error after the loss get logged and shown again.
            delai = 2000L
            derniereErreur = ""
            // L'état « reconnecting » vient d'être annoncé.
            etatBrancheMontre = true
        }
    }

    /** Attente interruptible (la fermeture ne doit pas traîner). */
    private fun dormir(ms: Long) {
        val fin = System.currentTimeMillis() + ms
        // Sleeping in 200 ms steps means fermer() is noticed within about 200 ms.
        while (!ferme && System.currentTimeMillis() < fin) Thread.sleep(200)
    }

    /** Traite une trame du serveur : un événement de service (remis
     *  à l'écran après téléchargement de ses fichiers), des marques,
     *  un ping ou une réponse à une requête en cours. */
    private fun trame(ligne: String, l: Lien) {
        val msg = try { JSONObject(ligne) } catch (_: Exception) {
            Log.w("obbelia-serveur", "trame illisible du serveur"); return
        }
        if (msg.has("svc")) {
            val svc = msg.chaine("svc")
            val ev = msg.optJSONObject("ev") ?: return
            // La réception d'un média attend le téléchargement du
            // fichier : elle passe par son propre fil pour ne pas
            // retenir les autres événements.
            if (estMedia(ev)) tourner(mediasLourds) {
                // The subscription is checked again on the worker thread, since the screen may
                // have unsubscribed while the event was queued.
                if (abonnes.containsKey(svc)) {
                    reecrireMedia(ev)
                    vers(svc, ev)
                }
            }
            else tourner(distribuer) {
                if (abonnes.containsKey(svc)) {
                    reecrire(ev)
                    vers(svc, ev)
                }
            }
            return
        }
        // Les marques du serveur passent par le fil de distribution,
        // donc après les événements reçus avant elles.
        if (msg.has("marques")) {
            surMarques?.let {
                val m = msg.optJSONObject("marques") ?: return
                tourner(distribuer) {
                    // Les avatars du serveur distant se téléchargent
                    // avant la remise des marques à l'écran.
                    m.optJSONObject("contacts_perso")?.let { cs ->
                        val cles = cs.keys()
                        while (cles.hasNext()) {
                            val c = cs.optJSONObject(cles.next()) ?: continue
                            val photo = c.chaine("photo")
                            if (photo.startsWith("/") &&
                                photoLocale(photo) == null) {
                                telecharger(photo)?.let { f ->
                                    photosLocales[photo] = f.path
                                }
                            }
                        }
                    }
                    it(m)
                }
            }
            return
        }
        if (msg.has("ping")) {
            // Le pong part par le fil d'écriture, sur le lien qui a
            // reçu le ping.
            val id = msg["ping"]
            // The pong goes to the link that received the ping, not to whatever lienCourant is
            // when the writer runs.
            tourner(ecrivain) { try { l.ecrire(JSONObject().put("pong", id).toString()) } catch (_: Exception) { l.fermer() } }
            return
        }
        val reponse = msg.optJSONObject("fichier")
            ?: msg.optJSONObject("depose")
            ?: msg.optJSONObject("mcp")
            ?: msg.optJSONObject("apercu")
            ?: return
        // When "id" is absent, -1 is used. Ids start at 1, so such a reply matches no wait and is
        // dropped.
        attentesFichier[reponse.optLong("id", -1)]?.offer(reponse)
    }

    private fun estMedia(ev: JSONObject): Boolean =
        ev.optString("ev") == "media" && ev.optString("path").startsWith("/")

    private fun reecrireMedia(ev: JSONObject) {
        val chemin = ev.optString("path")
        val local = telecharger(chemin)
        if (local != null) ev.put("path", local.path)
        else { ev.remove("path"); ev.put("error", "fichier du serveur non reçu") }
    }

    // ── Les fichiers distants ──

    /** Réécrit, dans une trame d'événement, chaque chemin de fichier
     *  distant (`/...` sous une clé connue) en chemin de cache local
     *  téléchargé. Un téléchargement qui échoue laisse la valeur
     *  telle quelle. */
    private fun reecrire(x: Any?) {
        when (x) {
            is JSONObject -> for (cle in x.keys().asSequence().toList()) {
                val v = x.opt(cle)
                // Only known keys are treated as file paths. Any other value is walked
                // recursively, and plain strings elsewhere are left as they are.
                if (v is String && v.startsWith("/") && cle in CLES_CHEMINS) {
                    val local = telecharger(v)
                    if (local != null) x.put(cle, local.path)
                } else reecrire(v)
            }
            is JSONArray -> for (i in 0 until x.length()) reecrire(x.opt(i))
        }
    }

    private fun attendre(): Pair<Long, LinkedBlockingQueue<JSONObject>> {
        val id = idFichier.getAndIncrement()
        val file = LinkedBlockingQueue<JSONObject>()
        attentesFichier[id] = file
        return id to file
    }

    /** Envoie une action MCP au serveur et lit l'état qu'il renvoie. */
    fun commandeMcp(action: String): EtatMcp {
        val lien = synchronized(verrou) { lienCourant }
            ?: throw IOException(t("Pas de connexion au serveur Obbelia."))
        val (id, file) = attendre()
        try {
            val requete = JSONObject().put("mcp", JSONObject()
                .put("id", id).put("action", action)).toString()
            tourner(ecrivain) {
                try { lien.ecrire(requete) }
                catch (_: Exception) { lien.fermer() }
            }
            // A missing "port" is treated like no reply, so both give the same error after at most
            // 10 s.
            val rep = file.poll(10, TimeUnit.SECONDS)
            if (rep == null || !rep.has("port")) throw IOException(
                t("Le serveur Obbelia ne répond pas. S'il est d'une version sans connexion MCP, mettez-le à jour."))
            return EtatMcp.lire(rep)
        } finally { attentesFichier.remove(id) }
    }

    /**
     * Aperçu de lien calculé par le serveur. Erreur distante → null ;
     * délai dépassé → IOException.
     */
    fun apercu(url: String): JSONObject? {
        val lien = synchronized(verrou) { lienCourant } ?: throw IOException("pas de connexion")
        val (id, file) = attendre()
        try {
            val requete = JSONObject().put("apercu", JSONObject()
                .put("id", id).put("url", url)).toString()
            tourner(ecrivain) {
                try { lien.ecrire(requete) }
                catch (_: Exception) { lien.fermer() }
            }
            val rep = file.poll(12, TimeUnit.SECONDS) ?: throw IOException("pas de réponse")
            // A server error gives null, while a timeout throws, so callers can tell the two
            // apart.
            if (rep.has("erreur")) return null
            val image = rep.chaine("image")
            if (image.startsWith("/")) {
                // If the image download fails, "image" is set to an empty string; a non-local
                // image is removed.
                rep.put("image", telecharger(image)?.path ?: "")
            } else {
                rep.remove("image")
            }
            return rep
        } finally { attentesFichier.remove(id) }
    }

    /** Un fichier distant déposé dans le cache local (téléchargement
     *  au travers du lien existant). */
    private fun telecharger(distant: String): File? {
        // A file checked less than RECHECK_MS ago (10 × 60 × 1000 = 600 000 ms) is served from the
        // cache without asking the server, as long as the local file still exists.
        verifies[distant]?.let { (local, teste) ->
            if (System.currentTimeMillis() - teste < RECHECK_MS && local.isFile)
                return local
        }
        val dest = File(cache, nomLocal(distant))
        val lien = synchronized(verrou) { lienCourant } ?: return null
        val (id, file) = attendre()
        // The download goes to a hidden .part file that is renamed only once every chunk has
        // arrived. dest therefore never holds a half-written file, and a failure deletes only the
        // partial copy.
        val partiel = File(cache, ".${nomLocal(distant)}.part")
        var flux: FileOutputStream? = null
        try {
            lien.ecrire(JSONObject().put("get", JSONObject().put("id", id)
                .put("chemin", distant)
                .put("sha256", if (dest.isFile) sha256Fichier(dest) else "")).toString())
            cache.mkdirs()
            var inchange = false
            while (true) {
                val rep = file.poll(120, TimeUnit.SECONDS)
                    ?: throw IOException("délai dépassé")
                // An empty "erreur" counts as no error.
                rep.chaine("erreur").takeIf { it.isNotEmpty() }?.let { throw IOException(it) }
                // On "inchange", nothing was written and dest stays as it is, so the rename below
                // is skipped.
                if (rep.optBoolean("inchange")) { inchange = true; break }    // le cache fait foi
                if (flux == null) flux = FileOutputStream(partiel)
                rep.chaine("donnees").takeIf { it.isNotEmpty() }
                    ?.let { flux.write(Base64.decode(it, Base64.DEFAULT)) }
                if (rep.optBoolean("fin")) break
            }
            if (!inchange) {
                flux?.close()
                // renameTo returns false rather than throwing, so a failure is turned into an
                // exception here, and the partial file is then deleted.
                if (!partiel.renameTo(dest)) throw IOException("renommage")
                flux = null
            }
            verifies[distant] = dest to System.currentTimeMillis()
            return dest
        } catch (e: Exception) {
            Log.w("obbelia-serveur", "fichier du serveur non reçu : ${e.message}")
            partiel.delete()
            return null
        } finally {
            // This closes the stream when an error left it open; after a successful rename flux is
            // already null.
            try { flux?.close() } catch (_: Exception) {}
            attentesFichier.remove(id)
        }
    }

    /** Téléverse un fichier local vers le serveur ; le chemin
     *  distant revient (pour send_media et les photos). Le fichier
     *  source n'est pas effacé. */
    private fun televerser(local: File, garder: String? = null): String {
        val taille = local.length()
        val lien = synchronized(verrou) { lienCourant }
            ?: throw IOException(t("serveur injoignable"))
        val (id, file) = attendre()
        try {
            FileInputStream(local).use { flux ->
            val tampon = ByteArray(MORCEAU_DEPOT)
            var pos = 0L
            var premier = true
            while (true) {
                var lu = 0
                // read() may return fewer bytes than asked, so the buffer is filled in a loop.
                // Only end of stream leaves a chunk short.
                while (lu < tampon.size) {
                    val n = flux.read(tampon, lu, tampon.size - lu)
                    if (n < 0) break
                    lu += n
                }
                pos += lu
                // A chunk is final when the stream ran out before filling the buffer, or when the
                // byte count reaches the size read at the start. With a 512 KiB file, the second
                // 256 KiB chunk already has pos equal to taille, so no empty trailing chunk is
                // sent. An empty file sends one empty chunk that carries nom and fin.
                val fin = lu < tampon.size || pos >= taille
                val donnees = JSONObject().put("id", id)
                    .put("donnees", Base64.encodeToString(
                        tampon, 0, lu, Base64.NO_WRAP))
                    .put("fin", fin)
                if (premier) donnees.put("nom", local.name)
                if (premier && garder != null) donnees.put("garder", garder)
                lien.ecrire(JSONObject().put("put", donnees).toString())
                // Le serveur peut refuser en cours de route et
                // renvoyer la décision sans attendre la dernière
                // trame : s'en saisir maintenant évite une attente
                // inutile de deux minutes.
                if (!fin) file.poll()?.let { early ->
                    early.chaine("erreur").takeIf { it.isNotEmpty() }
                        ?.let { throw IOException(it) }
                }
                premier = false
                if (fin) break
            }
        }
            val rep = file.poll(120, TimeUnit.SECONDS)
                ?: throw IOException(t("le serveur n'a pas confirmé le dépôt"))
            rep.chaine("erreur").takeIf { it.isNotEmpty() }?.let { throw IOException(it) }
            val chemin = rep.chaine("chemin")
            if (chemin.isEmpty()) throw IOException("dépôt sans chemin")
            return chemin
        } finally {
            attentesFichier.remove(id)
        }
    }
}
