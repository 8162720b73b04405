package ca.obbelia.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Les listes et les fils gardés sur disque, par service, pour tout montrer au lancement avant que
 * le pont réponde. Dans `<files>/cache-convs/` : `listes/<service>.json` (conversations, archives,
 * photos, mosaïques) et `fils/<service>-<empreinte>.json` (les derniers messages d'un fil).
 */
object CacheConvs {
    private const val MAX_CONVS = 200
    private const val MAX_MSGS = 60
    private const val DELAI_MS = 2000L

    private val principal = Handler(Looper.getMainLooper())
    /** One writer thread, so writes and reads keep their order. */
    private val ecrivain = Executors.newSingleThreadExecutor { Thread(it, "cache-convs").apply { isDaemon = true } }
    private val verrou = Any()
    private var dossier: File? = null
    /** Bumped by toutEffacer: a read or write started before it is dropped. */
    @Volatile private var epoque = 0
    private var listesSales = false
    private val filsSales = HashSet<String>()
    private var prevu = false
    private val ecriture = Runnable { ecrire(false) }

    /** Le contexte de l'application, gardé pour les caches, les raccourcis et les notifications. */
    var appli: Context? = null
        private set

    /** Ce qu'on a gardé des listes d'un service. */
    class Listes(
        val convs: List<Conv>,
        val archives: List<Conv>,
        val avatars: Map<String, String>,
        val mosaiques: Map<String, List<MembreMosaique>>,
    )

    /** Ce qu'on a gardé d'un fil : ses messages, s'il en reste de plus anciens, ses fichiers. */
    class Fil(val conv: String, val messages: List<Msg>, val plus: Boolean, val medias: Map<String, String>)

    fun initialiser(ctx: Context) {
        appli = ctx.applicationContext
        if (dossier == null) dossier = File(ctx.applicationContext.filesDir, "cache-convs")
    }

    private fun fichierListes(s: Service) = dossier?.let { File(it, "listes/${s.cle}.json") }

    /** Les services dont une liste est gardée. */
    fun servicesGardes(): List<Service> = Service.entries.filter { fichierListes(it)?.isFile == true }

    /** La liste gardée d'un service, ou null ; petite, lue sur le fil qui appelle. */
    fun lireListes(service: Service): Listes? {
        val f = fichierListes(service)?.takeIf { it.isFile } ?: return null
        return try {
            val o = JSONObject(synchronized(verrou) { f.readText() })
            fun convs(cle: String): List<Conv> {
                val a = o.optJSONArray(cle) ?: return emptyList()
                return (0 until a.length()).map { Conv.de(a.getJSONObject(it)) }.filter { it.id.isNotEmpty() }
            }
            val mos = HashMap<String, List<MembreMosaique>>()
            o.optJSONObject("mosaiques")?.let { m ->
                for (id in m.keys()) {
                    val a = m.getJSONArray(id)
                    mos[id] = (0 until a.length()).map { a.getJSONObject(it) }.map {
                        MembreMosaique(nom = it.chaine("nom"), couleur = it.chaine("couleur"),
                            photo = it.chaine("photo").ifEmpty { null })
                    }
                }
            }
            Listes(convs("convs"), convs("archives"), fichiers(o.optJSONObject("avatars")), mos)
        } catch (e: Exception) {
            Log.w("obbelia", "cache des listes illisible : ignoré", e)
            null
        }
    }

    /** id → chemin, seulement les fichiers qui existent encore. */
    private fun fichiers(o: JSONObject?): Map<String, String> {
        val out = HashMap<String, String>()
        if (o != null) for (k in o.keys()) o.chaine(k).takeIf { File(it).isFile }?.let { out[k] = it }
        return out
    }

    /** Lit les fils gardés des [services] hors du fil principal, puis les donne à [recu] sur lui. */
    fun lireFils(services: Collection<Service>, recu: (List<Fil>) -> Unit) {
        val d = dossier?.let { File(it, "fils") } ?: return
        val e = epoque
        val prefixes = services.map { it.cle + "-" }
        ecrivain.execute {
            val lus = ArrayList<Fil>()
            for (f in d.listFiles().orEmpty()) {
                if (prefixes.none { f.name.startsWith(it) } || !f.name.endsWith(".json")) continue
                try {
                    val o = JSONObject(f.readText())
                    val a = o.getJSONArray("items")
                    val msgs = (0 until a.length()).map { Msg.de(a.getJSONObject(it)) }
                    if (msgs.isNotEmpty()) lus.add(Fil(o.chaine("conv"), msgs, o.optBoolean("plus", true), fichiers(o.optJSONObject("medias"))))
                } catch (ex: Exception) {
                    Log.w("obbelia", "fil du cache illisible : effacé", ex)
                    f.delete()
                }
            }
            principal.post { if (e == epoque) recu(lus) }
        }
    }

    /** Les listes ont changé : écrites un peu plus tard, groupées. */
    fun noterListes() {
        EcranAccueil.changement()
        if (dossier == null) return
        listesSales = true
        prevoir()
    }

    /** Les messages d'une conversation ont changé. */
    fun noterFil(id: String) {
        if (dossier == null || id.isEmpty()) return
        filsSales.add(id)
        prevoir()
    }

    private fun prevoir() {
        if (prevu) return
        prevu = true
        principal.postDelayed(ecriture, DELAI_MS)
    }

    /** Écrit tout de suite ce qui attend, et attend la fin de l'écriture. */
    fun ecrireMaintenant() {
        if (prevu) ecrire(true)
    }

    private fun nomFil(conv: String): String {
        val h = MessageDigest.getInstance("SHA-1").digest(conv.toByteArray()).joinToString("") { "%02x".format(it) }
        return "${Service.de(conv).cle}-$h.json"
    }

    /**
     * Takes the changed state on the main thread (lists and messages are immutable, so the
     * references are enough), then writes the files on the writer thread.
     */
    private fun ecrire(attendre: Boolean) {
        principal.removeCallbacks(ecriture)
        prevu = false
        val d = dossier ?: return
        val e = epoque
        val textes = ArrayList<Pair<File, String?>>()
        if (listesSales) {
            listesSales = false
            for (s in Depot.services) {
                val c = Depot.convs.filter { it.service == s }.take(MAX_CONVS)
                val a = Depot.archives.filter { it.service == s }.take(MAX_CONVS)
                // An empty list never overwrites a kept one: a network not ready yet keeps its cache.
                if (c.isEmpty() && a.isEmpty()) continue
                val ids = (c + a).map { it.id }
                val av = JSONObject()
                val mos = JSONObject()
                for (id in ids) {
                    Depot.avatars[id]?.let { av.put(id, it) }
                    Depot.mosaiques[id]?.let { l ->
                        mos.put(id, JSONArray(l.map { JSONObject().put("nom", it.nom).put("couleur", it.couleur).put("photo", it.photo ?: "") }))
                    }
                }
                val o = JSONObject().put("convs", JSONArray(c.map { it.json() }))
                    .put("archives", JSONArray(a.map { it.json() })).put("avatars", av).put("mosaiques", mos)
                textes.add(File(d, "listes/${s.cle}.json") to o.toString())
            }
        }
        for (id in filsSales) {
            val tous = Depot.messages[id].orEmpty().filter { !it.local }
            val msgs = tous.takeLast(MAX_MSGS)
            val f = File(d, "fils/" + nomFil(id))
            if (msgs.isEmpty()) { textes.add(f to null); continue }
            val med = JSONObject()
            for (m in msgs) for (p in m.attachments) Depot.medias[p.mediaId]?.let { med.put(p.mediaId, it) }
            // Older messages remain when the bridge says so, or when this cache cut some off.
            val plus = Depot.plusAnciens[id] != false || tous.size > msgs.size
            val o = JSONObject().put("conv", id).put("plus", plus).put("medias", med)
                .put("items", JSONArray(msgs.map { it.json() }))
            textes.add(f to o.toString())
        }
        filsSales.clear()
        if (textes.isEmpty()) return
        val tache = ecrivain.submit {
            synchronized(verrou) {
                if (e != epoque) return@synchronized
                for ((f, texte) in textes) try {
                    if (texte == null) { f.delete(); continue }
                    f.parentFile?.mkdirs()
                    // Written aside then renamed, so a cache file is never half written.
                    val tmp = File(f.parentFile, f.name + ".tmp")
                    tmp.writeText(texte)
                    if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
                } catch (ex: Exception) {
                    Log.w("obbelia", "cache des conversations : écriture impossible", ex)
                }
            }
        }
        if (attendre) try { tache.get(5, TimeUnit.SECONDS) } catch (_: Exception) {}
    }

    /** Efface tout le cache (changement de serveur). */
    fun toutEffacer() {
        principal.removeCallbacks(ecriture)
        prevu = false
        listesSales = false
        filsSales.clear()
        synchronized(verrou) {
            epoque++
            dossier?.deleteRecursively()
        }
    }
}
