package ca.obbelia.android

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.concurrent.Executors

/**
 * Les aperçus des adresses citées dans les messages et leurs images. Les aperçus sont
 * demandés au serveur joint et, à défaut, extraits localement ([Liens]) ; les images
 * distantes sont mises en cache sur le disque.
 *
 * [pages] et [images] ne sont lues et écrites qu'au fil principal : le travail de fond
 * y renvoie ses résultats par [principal].
 */
object Apercus {
    /**
     * Both stay null until charger runs; until then demander does nothing and choisir saves
     * nothing.
     */
    private var prefs: SharedPreferences? = null
    private var dossier: File? = null

    /** Les aperçus de pages, par adresse. Absent = pas demandé ; null = en cours ou sans résultat. */
    val pages = mutableStateMapOf<String, LienApercu?>()

    /** Les images distantes téléchargées, par adresse de source, en chemin local — ou null
     *  (= essai en cours ou échec). Les images en média ne passent pas par là. */
    val images = mutableStateMapOf<String, String?>()

    /** Trois fils de fond pour les extractions et les téléchargements. */
    private val fils = Executors.newFixedThreadPool(3) { r -> Thread(r, "apercus").apply { isDaemon = true } }

    private val principal = Handler(Looper.getMainLooper())

    /** Montrer les aperçus (réglage). Observé par l'interface, qui se recompose quand il change. */
    var actifs by mutableStateOf(true)
        /**
         * Only charger and choisir change it, which keeps the state in step with the saved
         * preference.
         */
        private set

    /** Charger la préférence et le dossier du cache disque. */
    fun charger(ctx: Context) {
        val app = ctx.applicationContext
        prefs = app.getSharedPreferences("obbelia_apercus", Context.MODE_PRIVATE)
        actifs = prefs?.getBoolean("actifs", true) ?: true
        dossier = File(app.cacheDir, "apercus")
    }

    /** Fixer la préférence et la garder. */
    fun choisir(oui: Boolean) {
        actifs = oui
        prefs?.edit()?.putBoolean("actifs", oui)?.apply()
    }

    /**
     * Demander les aperçus des 80 derniers messages d'une liste :
     * • un message qui porte une carte sans image a son image extraite de la page (si le
     *   réglage le veut), son média téléchargé par [Depot], ou son image externe mise en cache ;
     * • un message sans carte a l'aperçu de sa première adresse extrait ([page]), si le
     *   réglage le veut.
     */
    fun demander(msgs: List<Msg>, serveur: ConnexionServeur?) {
        val d = dossier ?: return
        // This takes the last 80 messages, newest first, without reordering the caller's list.
        msgs.asReversed().take(80).forEach { m ->
            val lp = m.apercu
            if (lp != null) {
                if (lp.image.isNotEmpty()) return@forEach // déjà complet
                if (lp.sansImage) {
                    // carte légère : extraire l’image de la page, si le réglage le veut
                    if (!actifs) return@forEach
                    val u = adresse(lp, m.text) ?: return@forEach
                    if (u !in pages) {
                        // The null entry is set before the work is queued, so later calls skip
                        // this address while it is being fetched. A null result is never retried
                        // either, because only the key's presence is checked.
                        pages[u] = null
                        fils.execute {
                            val trouve = page(u, serveur, d)
                            principal.post { pages[u] = trouve }
                        }
                    }
                    return@forEach
                }
                // carte pleine : télécharger son média
                lp.imageMedia?.let { Depot.telecharger(it); return@forEach }
                // carte pleine sans média : son image externe
                if (lp.imageUrl.isEmpty() || lp.imageUrl in images) return@forEach
                val src = lp.imageUrl
                // The same guard applies to images: presence of the key, not its value, prevents a
                // second download.
                images[src] = null
                fils.execute {
                    val chemin = Liens.image(src, File(d, "i-${Liens.cle(src)}.jpg"))
                    principal.post { images[src] = chemin }
                }
                return@forEach
            }
            if (!actifs) return@forEach
            val u = Liens.premier(m.text) ?: return@forEach
            if (u in pages) return@forEach
            pages[u] = null
            fils.execute {
                val trouve = page(u, serveur, d)
                principal.post { pages[u] = trouve }
            }
        }
    }

    /** L'aperçu d'une page : demandé au serveur joint s'il est ouvert, à défaut extrait localement. */
    private fun page(u: String, serveur: ConnexionServeur?, d: File): LienApercu? {
        if (serveur != null && !serveur.ferme) {
            try {
                serveur.apercu(u)?.let { return LienApercu.de(it.put("url", u)) }
                // A null reply from an open server is final. Local extraction only runs when the
                // call throws or there is no open server.
                return null  // le serveur n'a rien à montrer
            } catch (_: Exception) {
                // le serveur a échoué : l'extraction locale ci-dessous
            }
        }
        return Liens.chercher(u, d)
    }

    /** L’adresse d’un aperçu — celle que la carte porte, à défaut la première du texte. */
    private fun adresse(lp: LienApercu, texte: String): String? =
        lp.url.trim().takeIf { it.isNotEmpty() } ?: Liens.premier(texte)

    /**
     * L’aperçu d’un message à afficher, et le chemin local de son image (ou null). Une carte
     * sans image est complétée par l'aperçu extrait de sa page quand le réglage le veut ;
     * un message sans carte prend l'aperçu extrait de sa première adresse.
     */
    fun de(m: Msg): Pair<LienApercu, String?>? {
        val lp = m.apercu
        // When the setting is off, a light card falls through to the next branch and is shown as
        // it is.
        if (lp != null && lp.sansImage && actifs) {
            val u = adresse(lp, m.text)
            val complet = lp.completePar(u?.let { pages[it] })
            val image = complet.image.takeIf { it.isNotEmpty() }
            return complet to image
        }
        if (lp != null) {
            val chemin = when {
                lp.image.isNotEmpty() -> lp.image
                // The path stays null until Depot.medias holds this media id.
                lp.imageMedia != null -> Depot.medias[lp.imageMedia.mediaId]
                lp.imageUrl.isNotEmpty() -> images[lp.imageUrl]
                else -> null
            }
            return lp to chemin
        }
        if (!actifs) return null
        val u = Liens.premier(m.text) ?: return null
        // Both "not requested" and "in progress or empty" end here with no preview.
        val trouve = pages[u] ?: return null
        val image = trouve.image.takeIf { it.isNotEmpty() }
        return trouve to image
    }
}
