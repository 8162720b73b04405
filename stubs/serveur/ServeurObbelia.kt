// Stand-in for the user's Obbelia server ("Obbelia Parent") with its Snapchat bridge, run on this machine.
/*
 * Start: main(dossier = "target/serveur-obbelia", port = PORT_PAR_DEFAUT). The data folder keeps the
 * self-signed certificate (certificat.p12), the tokens, the marks and the files; the Snapchat
 * stand-in lives in memory and is seeded at each start, with one message request (Gabriel
 * Lévesque's conversation, until the app accepts it). Standard input takes
 * `ecrit <conv> <texte>`, `tape <conv>`, `photo <conv>`, `accepte <utilisateur>` (a friend
 * request is accepted) and `code` (a new pairing code); <conv> is a conversation id or a name.
 *
 * In tests: val s = ServeurObbelia(dossier).demarrer()  (port 0 = any free port)
 *   s.port, s.empreinte, s.codeJumelage (null once used), s.verification (last code shown),
 *   s.console("ecrit c1 salut") or s.snap.ecrit("c1", "salut") / tape / photo, s.arreter().
 *   A new ServeurObbelia on the same folder and port is the same server after a restart
 *   (same certificate, tokens, marks and files; the Snapchat stand-in starts from its seed).
 */
package ca.obbelia.serveur

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Normalizer
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

const val PORT_PAR_DEFAUT = 47800
private const val MDP = "obbelia"
private const val MORCEAU = 256 * 1024

fun main(args: Array<String>) {
    val s = ServeurObbelia(File(args.getOrElse(0) { "target/serveur-obbelia" }),
        args.getOrNull(1)?.toInt() ?: PORT_PAR_DEFAUT).demarrer()
    while (true) {
        val l = readlnOrNull() ?: break
        if (l.isNotBlank()) println(s.console(l))
    }
    // Standard input closed (run in the background): keep serving.
    Thread.sleep(Long.MAX_VALUE)
}

private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it.toInt() and 0xff) }
private fun aleatoire(n: Int) = hex(ByteArray(n).also { SecureRandom().nextBytes(it) })
private fun sha256(b: ByteArray) = hex(MessageDigest.getInstance("SHA-256").digest(b))
private fun hmac(code: String, m: String): ByteArray = Mac.getInstance("HmacSHA256").run {
    init(SecretKeySpec(code.toByteArray(Charsets.US_ASCII), "HmacSHA256")); doFinal(m.toByteArray())
}
/** Minuscules sans accents, pour chercher un nom. */
private fun plat(s: String) =
    Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase()

/** Le serveur : TLS, jumelage, jetons, services, fichiers, marques, MCP et aperçus. */
class ServeurObbelia(val dossier: File, port: Int = 0) {
    var port = port
        private set
    /** Le code de jumelage affiché, null une fois utilisé. */
    @Volatile var codeJumelage: String? = null
        private set
    /** Le dernier code de vérification affiché. */
    @Volatile var verification: String? = null
        private set
    /** SHA-256 (hex) du certificat : l'empreinte que l'app épingle. */
    lateinit var empreinte: String
        private set
    private val fichiers = File(dossier, "fichiers")
    val snap = SnapFictif(fichiers) { ev -> clients.filter { it.entre }.forEach { it.envoyerEv(ev) } }
    private val clients = CopyOnWriteArrayList<Client>()
    private lateinit var jetons: JSONObject
    private lateinit var marques: JSONObject
    private var ecoute: ServerSocket? = null
    @Volatile private var fini = false
    private var mcpOuvert = false
    private var mcpJeton = ""

    fun demarrer(): ServeurObbelia {
        fichiers.mkdirs()
        val p12 = File(dossier, "certificat.p12")
        if (!p12.isFile) {
            val p = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path,
                "-genkeypair", "-alias", "obbelia", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=obbelia-serveur", "-storetype", "PKCS12",
                "-keystore", p12.path, "-storepass", MDP, "-keypass", MDP)
                .redirectErrorStream(true).start()
            val sortie = p.inputStream.readBytes().toString(Charsets.UTF_8)
            if (p.waitFor() != 0) error("keytool : $sortie")
        }
        val ks = KeyStore.getInstance("PKCS12").apply { p12.inputStream().use { load(it, MDP.toCharArray()) } }
        empreinte = sha256(ks.getCertificate("obbelia").encoded)
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, MDP.toCharArray())
        val ctx = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val ss = ctx.serverSocketFactory.createServerSocket()
        ss.reuseAddress = true
        ss.bind(InetSocketAddress(port))
        port = ss.localPort
        ecoute = ss
        jetons = lireJson("jetons.json") ?: JSONObject()
        marques = lireJson("marques.json") ?: JSONObject().put("version", 0)
        println("Obbelia Parent (stand-in) : port $port, dossier ${dossier.path}, empreinte $empreinte")
        if (jetons.length() == 0) nouveauCode() else println("Déjà jumelé (« code » donne un nouveau code de jumelage)")
        thread(name = "serveur-accueil", isDaemon = true) {
            while (!fini) {
                val s = try { ss.accept() } catch (_: Exception) { break }
                thread(name = "serveur-client", isDaemon = true) { Client(s).servir() }
            }
        }
        // The app takes a link with no frame for 90 s as dead.
        thread(name = "serveur-ping", isDaemon = true) {
            var n = 0L
            while (!fini) {
                Thread.sleep(30_000)
                n++
                clients.filter { it.entre }.forEach { it.envoyer(JSONObject().put("ping", n)) }
            }
        }
        return this
    }

    fun arreter() {
        fini = true
        try { ecoute?.close() } catch (_: Exception) {}
        clients.forEach { it.fermer() }
    }

    /** Une ligne de l'entrée standard ; renvoie le texte à afficher. */
    fun console(ligne: String): String {
        val m = ligne.trim().split(Regex("\\s+"), limit = 3)
        return try {
            when (m[0]) {
                "ecrit" -> "ok : " + snap.ecrit(m[1], m.getOrElse(2) { "" }).optString("id")
                "tape" -> { snap.tape(m[1]); "ok" }
                "photo" -> "ok : " + snap.photo(m[1]).optString("id")
                "accepte" -> { snap.accepte(m.drop(1).joinToString(" ")); "ok" }
                "code" -> { nouveauCode(); "ok" }
                else -> "commandes : ecrit <conv> <texte> | tape <conv> | photo <conv> | accepte <utilisateur> | code"
            }
        } catch (e: Exception) { "erreur : ${e.message ?: e}" }
    }

    private fun nouveauCode() {
        codeJumelage = "%06d".format(SecureRandom().nextInt(1_000_000))
        println("Code de jumelage : $codeJumelage")
    }

    private fun lireJson(nom: String) = File(dossier, nom).takeIf { it.isFile }?.let { JSONObject(it.readText()) }
    private fun garder(nom: String, o: JSONObject) = File(dossier, nom).writeText(o.toString())

    /** Un chemin distant `/fichiers/...` en fichier du dossier, ou null. */
    private fun fichier(chemin: String) =
        if (chemin.startsWith("/fichiers/") && ".." !in chemin) File(fichiers, chemin.removePrefix("/fichiers/")) else null

    /** Les marques reçues : acceptées si elles partent de la version courante, sinon refusées avec celles du serveur. */
    @Synchronized private fun recevoirMarques(c: Client, m: JSONObject) {
        val id = m.opt("id")
        if (m.optLong("version", -1) != marques.optLong("version")) {
            c.envoyer(JSONObject().put("marques", JSONObject(marques.toString()).put("id", id).put("refus", "version")))
            return
        }
        m.remove("id")
        marques = m.put("version", marques.optLong("version") + 1)
        garder("marques.json", marques)
        c.envoyer(JSONObject().put("marques", JSONObject(marques.toString()).put("id", id)))
        clients.filter { it.entre && it !== c }.forEach { it.envoyer(JSONObject().put("marques", marques)) }
    }

    @Synchronized private fun marquesCourantes() = JSONObject(marques.toString())

    @Synchronized private fun nouveauJeton(nom: String): String {
        val j = aleatoire(32)
        jetons.put(j, nom)
        garder("jetons.json", jetons)
        codeJumelage = null
        println("Appareil jumelé : $nom")
        return j
    }

    @Synchronized private fun jetonConnu(j: String) = j.isNotEmpty() && jetons.has(j)

    /** La connexion MCP : un état (ouvert, port, jeton) que les actions changent ; aucun port n'est ouvert ici. */
    @Synchronized private fun mcp(action: String): JSONObject {
        val r = JSONObject()
        when (action) {
            "ouvrir" -> { mcpOuvert = true; if (mcpJeton.isEmpty()) mcpJeton = aleatoire(16) }
            "fermer" -> mcpOuvert = false
            "regenerer" -> mcpJeton = aleatoire(16)
            "etat" -> {}
            else -> r.put("erreur", "action MCP inconnue : $action")
        }
        return r.put("ouvert", mcpOuvert).put("port", port + 1).put("jeton", if (mcpOuvert) mcpJeton else "")
    }

    /** L'aperçu d'une page : titre, description et image (déposée dans les fichiers). */
    private fun apercu(url: String): JSONObject {
        val html = telecharger(url).toString(Charsets.UTF_8)
        fun meta(vararg noms: String) = noms.firstNotNullOfOrNull { n ->
            Regex("<meta[^>]+(property|name)=[\"']$n[\"'][^>]*>", RegexOption.IGNORE_CASE).find(html)?.value
                ?.let { Regex("content=[\"']([^\"']*)[\"']", RegexOption.IGNORE_CASE).find(it)?.groupValues?.get(1) }
        }?.let(::entites)?.trim()?.takeIf { it.isNotEmpty() }
        val titre = meta("og:title", "twitter:title")
            ?: Regex("<title[^>]*>([^<]*)</title>", RegexOption.IGNORE_CASE).find(html)?.groupValues?.get(1)
                ?.let(::entites)?.trim()?.takeIf { it.isNotEmpty() }
        val description = meta("og:description", "description", "twitter:description")
        if (titre == null && description == null) error("pas d'aperçu pour cette page")
        val r = JSONObject().put("url", url).put("title", titre ?: "").put("description", description ?: "")
            .put("site", URI(url).host ?: "")
        meta("og:image", "twitter:image")?.let { URI(url).resolve(it).toString() }?.let { src ->
            r.put("image_url", src)
            try {
                val f = File(fichiers, "${aleatoire(6)}-apercu.${src.substringAfterLast('.').take(4).filter(Char::isLetter).ifEmpty { "jpg" }}")
                f.writeBytes(telecharger(src))
                r.put("image", "/fichiers/${f.name}")
            } catch (_: Exception) {}
        }
        return r
    }

    private fun entites(s: String) = s.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<")
        .replace("&gt;", ">").replace("&amp;", "&")

    private fun telecharger(url: String): ByteArray {
        val c = URI(url).toURL().openConnection() as HttpURLConnection
        c.connectTimeout = 8000; c.readTimeout = 8000
        c.setRequestProperty("User-Agent", "Mozilla/5.0 (Obbelia)")
        return c.inputStream.use { it.readNBytes(4_000_000) }
    }

    /** Une connexion de l'app : une ligne JSON par trame. */
    private inner class Client(val s: Socket) {
        val nonce = aleatoire(16)
        val sortie = s.getOutputStream().bufferedWriter()
        /** Vrai une fois le code de jumelage prouvé sur cette connexion. */
        var prouve = false
        @Volatile var entre = false
        val depots = HashMap<Long, Pair<File, OutputStream>>()

        fun envoyer(o: JSONObject) = synchronized(this) {
            try { sortie.write(o.toString() + "\n"); sortie.flush() } catch (_: Exception) { fermer() }
        }

        fun envoyerEv(ev: JSONObject) = envoyer(JSONObject().put("svc", "snapchat").put("ev", ev))

        fun fermer() {
            clients.remove(this)
            try { s.close() } catch (_: Exception) {}
            depots.values.forEach { try { it.second.close() } catch (_: Exception) {} }
        }

        fun servir() {
            clients.add(this)
            try {
                envoyer(JSONObject().put("obbelia", "serveur").put("nonce", nonce).put("version", "obbelia/1"))
                val entree = s.getInputStream().bufferedReader()
                while (!fini) {
                    val l = entree.readLine() ?: break
                    if (l.isNotBlank()) traiter(JSONObject(l))
                }
            } catch (_: Exception) {
            } finally { fermer() }
        }

        fun refuser(erreur: String, texte: String) {
            envoyer(JSONObject().put("erreur", erreur).put("texte", texte))
            fermer()
        }

        fun traiter(m: JSONObject) {
            when {
                m.has("jumeler") -> jumeler(m.getJSONObject("jumeler"))
                m.has("jeton") ->
                    if (!prouve) refuser("jumelage", "prouvez d'abord le code de jumelage")
                    else envoyer(JSONObject().put("jeton", nouveauJeton(m.optJSONObject("jeton")?.optString("nom") ?: "")))
                m.has("auth") ->
                    if (!jetonConnu(m.optJSONObject("auth")?.optString("jeton") ?: ""))
                        refuser("jeton", "jeton refusé : jumelez de nouveau cet appareil")
                    else {
                        entre = true
                        envoyer(JSONObject().put("auth", "ok").put("services", JSONArray().put("snapchat")))
                        envoyer(JSONObject().put("marques", marquesCourantes()))
                        // The app subscribed before the link was up and sends no `rejouer` then.
                        snap.rejouer { envoyerEv(it) }
                    }
                !entre -> refuser("auth", "authentification requise")
                m.has("svc") ->
                    if (m.optString("svc") != "snapchat") envoyer(JSONObject().put("svc", m.optString("svc"))
                        .put("ev", JSONObject().put("ev", "error").put("where", "serveur").put("text", "service inconnu")))
                    else snap.commande(m.optJSONObject("cmd") ?: JSONObject()) { envoyerEv(it) }
                m.has("rejouer") ->
                    if (m.optString("rejouer") == "snapchat") snap.rejouer { envoyerEv(it) }
                m.has("get") -> envoyerFichier(m.getJSONObject("get"))
                m.has("put") -> recevoirFichier(m.getJSONObject("put"))
                m.has("marques") -> recevoirMarques(this, m.getJSONObject("marques"))
                m.has("mcp") -> m.getJSONObject("mcp").let {
                    envoyer(JSONObject().put("mcp", mcp(it.optString("action")).put("id", it.opt("id"))))
                }
                m.has("apercu") -> m.getJSONObject("apercu").let { q ->
                    thread(name = "serveur-apercu", isDaemon = true) {
                        val r = try { apercu(q.optString("url")) }
                        catch (e: Exception) { JSONObject().put("erreur", e.message ?: "$e") }
                        envoyer(JSONObject().put("apercu", r.put("id", q.opt("id"))))
                    }
                }
            }
        }

        fun jumeler(j: JSONObject) {
            val code = codeJumelage ?: return refuser("code", "aucun jumelage en cours sur le serveur")
            val nc = j.optString("nonce")
            if (!j.optString("preuve").equals(hex(hmac(code, "client:$nonce:$nc")), ignoreCase = true))
                return refuser("code", "code de jumelage incorrect")
            prouve = true
            val h = hmac(code, "verification:$empreinte:$nonce:$nc")
            val n = ((h[0].toInt() and 0xff) shl 16 or ((h[1].toInt() and 0xff) shl 8) or (h[2].toInt() and 0xff)) % 1_000_000
            verification = "%06d".format(n).let { it.take(3) + " " + it.drop(3) }
            println("Code de vérification : $verification")
            envoyer(JSONObject().put("jumeler", "ok").put("preuve", hex(hmac(code, "serveur:$nonce:$nc"))))
        }

        fun envoyerFichier(g: JSONObject) {
            val id = g.optLong("id")
            fun rep(o: JSONObject) = envoyer(JSONObject().put("fichier", o.put("id", id)))
            val f = fichier(g.optString("chemin"))
            if (f == null || !f.isFile) return rep(JSONObject().put("erreur", "fichier introuvable"))
            val b = f.readBytes()
            if (g.optString("sha256") == sha256(b)) return rep(JSONObject().put("inchange", true))
            var i = 0
            do {
                val k = minOf(i + MORCEAU, b.size)
                rep(JSONObject().put("donnees", Base64.getEncoder().encodeToString(b.copyOfRange(i, k))).put("fin", k == b.size))
                i = k
            } while (i < b.size)
        }

        fun recevoirFichier(p: JSONObject) {
            val id = p.optLong("id")
            val (f, flux) = depots.getOrPut(id) {
                val nom = p.optString("nom").replace(Regex("[^A-Za-z0-9._-]"), "_").ifEmpty { "fichier" }
                File(fichiers, "${aleatoire(6)}-$nom").let { it to it.outputStream() }
            }
            flux.write(Base64.getMimeDecoder().decode(p.optString("donnees")))
            if (p.optBoolean("fin")) {
                flux.close()
                depots.remove(id)
                envoyer(JSONObject().put("depose", JSONObject().put("id", id).put("chemin", "/fichiers/${f.name}")))
            }
        }
    }
}

/**
 * Le Snapchat d'essai : des amis, des conversations et leurs messages en mémoire. Il répond
 * aux commandes de l'app (ids sans préfixe) ; [diffuser] porte ses événements à toutes les
 * connexions, la réponse à une requête ne va qu'à celle qui l'a faite.
 */
class SnapFictif(private val fichiers: File, private val diffuser: (JSONObject) -> Unit) {
    class Gens(val id: String, val nom: String, val pseudo: String, var ami: Boolean, var demande: Boolean = false)
    class Fil(val id: String, val nom: String, val groupe: Boolean, val membres: List<String>, val couleur: String,
              val archive: Boolean = false, val cree: Long = System.currentTimeMillis()) {
        val msgs = ArrayList<JSONObject>()
        var nonLu = false
        /** A message request: someone who is not a friend wrote first; `accept` clears it. */
        var demande = false
    }

    val compte = "Camille Obbelia"
    val gens = LinkedHashMap<String, Gens>()
    val fils = LinkedHashMap<String, Fil>()
    /** Fichier de chaque média : media_id → fichier. */
    private val medias = HashMap<String, File>()
    private var seq = 0

    init {
        for (g in listOf(Gens("u1", "Alice Martin", "alice.m", true), Gens("u2", "Bruno Tremblay", "bruno.t", true),
            Gens("u3", "Chloé Roy", "chloe.roy", true), Gens("u4", "David Gagnon", "dgagnon", false),
            Gens("u5", "Émilie Côté", "emilie.c", false), Gens("u6", "Gabriel Lévesque", "gab.lev", false))) gens[g.id] = g
        val h = System.currentTimeMillis() - 26 * 3600_000L
        fun f(id: String, nom: String, membres: List<String>, c: String, arch: Boolean = false, vararg m: Pair<String?, String>) {
            val fil = Fil(id, nom, membres.size > 1, membres, c, arch, h)
            fils[id] = fil
            m.forEach { (de, t) -> ajouter(fil, de, t, h + seq * 1_800_000L, null) }
        }
        f("c1", "Alice Martin", listOf("u1"), "#FF6B6B", false, "u1" to "Salut ! Tu viens samedi ?",
            null to "Oui, avec plaisir", "u1" to "Super, à samedi 🙂")
        f("c2", "Bruno Tremblay", listOf("u2"), "#4D96FF", false, null to "Tu as vu le match hier ?",
            "u2" to "Oui ! Quelle fin")
        f("g1", "Randonnée", listOf("u1", "u2", "u3"), "#6BCB77", false, "u3" to "On part à 8 h ?",
            "u2" to "Plutôt 9 h", "u1" to "9 h ça me va", null to "Va pour 9 h")
        f("c3", "Chloé Roy", listOf("u3"), "#9B5DE5", true, "u3" to "Merci pour hier !")
        f("c4", "Gabriel Lévesque", listOf("u6"), "#F15BB5", false, "u6" to "Salut ! On s'est croisés au festival ?")
        fils["c1"]!!.nonLu = true
        fils["c4"]!!.demande = true
    }

    private fun ev(nom: String) = JSONObject().put("ev", nom)

    /** Ajoute un message (de = id d'un ami, null = moi) et le renvoie sous sa forme JSON. */
    private fun ajouter(f: Fil, de: String?, texte: String, t: Long, piece: JSONObject?): JSONObject {
        val m = JSONObject().put("id", "m${++seq}").put("conv", f.id).put("text", texte).put("media", "")
            .put("from_me", de == null).put("sender", de?.let { gens[it]?.nom } ?: compte)
            .put("sender_id", de ?: "moi").put("time", t).put("status", if (de == null) "sent" else "received")
            .put("kind", if (piece == null) "text" else "media")
        if (piece != null) m.put("attachments", JSONArray().put(piece))
        f.msgs.add(m)
        return m
    }

    private fun conv(f: Fil): JSONObject {
        val d = f.msgs.lastOrNull()
        val apercu = d?.let { if (it.has("attachments") && it.optString("text").isEmpty()) "📷 Photo" else it.optString("text") }
        return JSONObject().put("id", f.id).put("name", f.nom).put("preview", apercu ?: "")
            .put("from_me", d?.optBoolean("from_me") ?: false).put("time", d?.optLong("time") ?: f.cree)
            .put("unread", f.nonLu).put("group", f.groupe).put("color", f.couleur)
            .put("members", JSONArray(f.membres.map { gens[it]?.nom ?: it })).put("read_only", false)
            .put("archived", f.archive).put("e2ee", false).put("number", if (f.groupe) "" else f.membres[0])
            .apply { if (f.demande) put("request", true) }
    }

    private fun piece(f: File, mime: String): JSONObject {
        val id = "med${++seq}"
        medias[id] = f
        val img = if (mime.startsWith("image/")) try { ImageIO.read(f) } catch (_: Exception) { null } else null
        return JSONObject().put("media_id", id).put("key", aleatoire(8)).put("mime", mime)
            .put("name", f.name.substringAfter('-')).put("size", f.length())
            .put("width", img?.width ?: 0).put("height", img?.height ?: 0)
    }

    /** Une personne par id, nom ou pseudo (début, sans accents). */
    private fun personne(ref: String) = gens[ref] ?: gens.values.firstOrNull {
        plat(it.nom).startsWith(plat(ref)) || plat(it.pseudo).startsWith(plat(ref))
    }

    /** La conversation directe avec [g], créée au besoin. */
    private fun filAvec(g: Gens) = fils.values.firstOrNull { !it.groupe && it.membres == listOf(g.id) }
        ?: Fil("c${++seq}", g.nom, false, listOf(g.id), "#FFD93D").also { fils[it.id] = it }

    /** Une conversation par id, par nom de groupe ou par la personne d'une conversation directe. */
    private fun trouver(ref: String) = fils[ref]
        ?: fils.values.firstOrNull { it.groupe && plat(it.nom).startsWith(plat(ref)) }
        ?: personne(ref)?.let(::filAvec) ?: error("conversation inconnue : $ref")

    @Synchronized fun rejouer(envoyer: (JSONObject) -> Unit) {
        envoyer(ev("state").put("state", "ready"))
        envoyer(ev("account").put("name", compte))
    }

    /** Une commande de l'app ; [repondre] va à la seule connexion qui l'a envoyée. */
    @Synchronized fun commande(c: JSONObject, repondre: (JSONObject) -> Unit) {
        val cmd = c.optString("cmd")
        val texte = c.optString("text")
        val f = fils[c.optString("conv")]
        fun erreur(t: String) = repondre(ev("error").put("where", cmd).put("text", t))
        when (cmd) {
            "conversations" -> {
                val arch = c.optString("folder") == "archive"
                val l = fils.values.filter { it.archive == arch }.map(::conv)
                    .sortedByDescending { it.optLong("time") }.take(c.optInt("count", 50))
                repondre(ev("conversations").put("items", JSONArray(l)).apply { if (arch) put("folder", "archive") })
            }
            "messages" -> {
                if (f == null) return erreur("conversation inconnue")
                val avant = c.has("before") || c.has("before_time")
                var fin = f.msgs.size
                if (avant) {
                    val i = f.msgs.indexOfFirst { it.optString("id") == c.optString("before") }
                    fin = if (i >= 0) i else f.msgs.count { it.optLong("time") < c.optLong("before_time", Long.MAX_VALUE) }
                }
                val debut = maxOf(0, fin - c.optInt("count", 60))
                repondre(ev("messages").put("conv", f.id).put("items", JSONArray(f.msgs.subList(debut, fin)))
                    .put("more", debut > 0).put("older", avant))
            }
            "send", "send_media" -> {
                val tmp = c.optString("tmp_id")
                val fichier = if (cmd == "send") null else c.optString("path").let { p ->
                    File(fichiers, p.removePrefix("/fichiers/")).takeIf { p.startsWith("/fichiers/") && ".." !in p && it.isFile }
                }
                if (f == null || (cmd == "send_media" && fichier == null) || (cmd == "send" && texte.isBlank())) {
                    erreur(if (f == null) "conversation inconnue" else "rien à envoyer")
                    repondre(ev("sent").put("conv", c.optString("conv")).put("tmp_id", tmp).put("ok", false))
                    return
                }
                val m = ajouter(f, null, texte, System.currentTimeMillis(),
                    fichier?.let { piece(it, c.optString("mime").ifEmpty { "application/octet-stream" }) }).put("tmp_id", tmp)
                f.nonLu = false
                diffuser(ev("sent").put("conv", f.id).put("tmp_id", tmp).put("ok", true))
                diffuser(ev("message").put("item", m))
                diffuser(ev("conversation").put("item", conv(f)))
            }
            "read" -> {
                if (f == null) return erreur("conversation inconnue")
                if (f.nonLu) { f.nonLu = false; diffuser(ev("conversation").put("item", conv(f))) }
            }
            "accept" -> {
                if (f == null || !f.demande) return erreur(if (f == null) "conversation inconnue" else "pas une demande de message")
                f.demande = false
                diffuser(ev("conversation").put("item", conv(f)))
            }
            "search" -> {
                val q = plat(texte.trim())
                val amis = gens.values.filter { it.ami && (q in plat(it.nom) || q in plat(it.pseudo)) }
                    .map { JSONObject().put("id", it.id).put("name", it.nom) }
                val groupes = fils.values.filter { it.groupe && q in plat(it.nom) }
                    .map { JSONObject().put("id", it.id).put("name", it.nom) }
                repondre(ev("search").put("query", texte).put("items", JSONArray(amis + groupes)))
            }
            "search_users" -> {
                val q = plat(texte.trim())
                val l = gens.values.filter { q in plat(it.nom) || q in plat(it.pseudo) }.map {
                    JSONObject().put("id", it.id).put("name", it.nom).put("username", it.pseudo)
                        .put("friend", it.ami).put("requested", it.demande)
                }
                repondre(ev("users").put("query", texte).put("items", JSONArray(l)))
            }
            "add_friend" -> {
                val g = gens[c.optString("number")]
                val ok = g != null && !g.ami
                if (ok) g.demande = true else erreur(if (g == null) "utilisateur inconnu" else "déjà ami")
                repondre(ev("friend_added").put("user", c.optString("number")).put("ok", ok))
            }
            "new" -> {
                val n = c.optString("number")
                val fil = fils[n] ?: gens[n]?.let(::filAvec) ?: return erreur("utilisateur inconnu : $n")
                repondre(ev("conversation").put("item", conv(fil)).put("open", true))
            }
            "download" -> {
                val id = c.optString("media_id")
                val m = medias[id]?.takeIf { it.isFile }
                repondre(ev("media").put("media_id", id).put("path", m?.let { "/fichiers/${it.name}" } ?: "")
                    .apply { if (m == null) put("error", "média inconnu") })
            }
            else -> erreur("commande inconnue : $cmd")
        }
    }

    /** Un ami écrit dans la conversation [ref] (le premier membre pour un groupe). */
    @Synchronized fun ecrit(ref: String, texte: String) = recu(trouver(ref), texte, null)

    /** Un ami envoie une photo (faite à la volée) dans la conversation [ref]. */
    @Synchronized fun photo(ref: String): JSONObject {
        val f = trouver(ref)
        val img = BufferedImage(480, 360, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        val r = SecureRandom()
        g.color = Color.getHSBColor(r.nextFloat(), 0.45f, 0.95f); g.fillRect(0, 0, 480, 360)
        g.color = Color.getHSBColor(r.nextFloat(), 0.7f, 0.75f); g.fillOval(140, 80, 200, 200)
        g.dispose()
        val fichier = File(fichiers, "${aleatoire(6)}-photo.png").also { ImageIO.write(img, "png", it) }
        return recu(f, "", piece(fichier, "image/png"))
    }

    /** Un ami tape dans la conversation [ref]. */
    @Synchronized fun tape(ref: String) {
        val f = trouver(ref)
        diffuser(ev("typing").put("conv", f.id).put("on", true).put("name", gens[f.membres[0]]?.nom ?: ""))
    }

    /** [ref] accepte la demande d'ami. */
    @Synchronized fun accepte(ref: String) {
        val g = personne(ref) ?: error("utilisateur inconnu : $ref")
        g.ami = true; g.demande = false
    }

    private fun recu(f: Fil, texte: String, piece: JSONObject?): JSONObject {
        val m = ajouter(f, f.membres[0], texte, System.currentTimeMillis(), piece)
        f.nonLu = true
        diffuser(ev("conversation").put("item", conv(f)))
        diffuser(ev("message").put("item", m))
        return m
    }
}
