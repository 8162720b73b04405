/*
 * Runs the app's Depot against ServeurObbelia instances on loopback. Each test starts one or more
 * servers and pairs with one, saving the config. It then starts Depot and waits for the Snapchat
 * bridge to be ready with at least three conversations. From there a test restarts a server on the
 * same folder and port, pairs a second server and routes Snapchat through it, opens and closes MCP
 * access, or gets a link preview through the server. Each server started goes into a list so the
 * @After step can stop Depot and then all of them.
 */
package ca.obbelia.android

import ca.obbelia.serveur.ServeurObbelia
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/** Attend, en faisant tourner le looper principal, que la condition tienne (20 s au plus) ; FondTest s'en sert aussi. */
internal fun attendre(cond: () -> Boolean) {
    val fin = System.currentTimeMillis() + 20_000
    while (!cond()) {
        // check throws IllegalStateException once the deadline passes, which fails the calling
        // test.
        check(System.currentTimeMillis() < fin) { "délai dépassé" }
        Thread.sleep(40)
        // The main looper is advanced by 40 ms, so callbacks delayed into that window also run.
        ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS)
    }
}

/** Le lien avec le serveur d'essai : retour après redémarrage, autre serveur, MCP, aperçus. */
@RunWith(RobolectricTestRunner::class)
class ServeurLienTest {
    /**
     * A getter, so each access fetches the application Robolectric set up for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val serveurs = ArrayList<ServeurObbelia>()

    /**
     * Port 0 lets the system pick a free port. A folder and port are passed only to bring a
     * stopped server back as the same one.
     */
    private fun serveur(dossier: File = Files.createTempDirectory("obbelia-lien").toFile(), port: Int = 0) =
        ServeurObbelia(dossier, port).demarrer().also { serveurs += it }

    @After
    fun fin() {
        // Depot is shared state, so it is stopped here so later tests do not find it running.
        Depot.arreter()
        serveurs.forEach { it.arreter() }
    }

    /** Jumelé à [s], le dépôt démarre et attend la liste du pont Snapchat. */
    private fun demarrer(s: ServeurObbelia) {
        if (Depot.demarre) Depot.arreter()
        // Clearing the bridge states makes the wait below see readiness reported by this server,
        // not a leftover one.
        Depot.etats.clear()
        // verifier checks the pairing code at the server's address and jumeler completes pairing
        // under the name essai. garder then stores the result before Depot starts.
        ConfigServeur.garder(app, Jumelage.jumeler(Jumelage.verifier("127.0.0.1:${s.port}", s.codeJumelage!!), "essai"))
        Marques.charger(app); Apercus.charger(app)
        Depot.demarrer(app)
        // The wait needs both the Snapchat bridge ready and at least three conversations in the
        // inbox.
        attendre { Depot.pret(Service.SNAPCHAT) && Depot.boite.size >= 3 }
    }

    /**
     * Gives an empty string for an unknown conversation, so waits can compare it directly.
     */
    private fun apercuDe(conv: String) = Depot.conv(conv)?.preview.orEmpty()

    @Test
    fun leLienRevientApresUnRedemarrage() {
        val s = serveur()
        demarrer(s)
        s.arreter()
        // serveurCoupeDepuis is nonzero while the link is down. It returns to zero when the link
        // comes back, which the next wait checks.
        attendre { Depot.serveurCoupeDepuis != 0L && !Depot.pret(Service.SNAPCHAT) }
        // Same folder and port: the same server, with its certificate and tokens.
        val s2 = serveur(s.dossier, s.port)
        // The message is written on the restarted server, and the wait then needs both the link
        // back and that preview in the list.
        s2.snap.ecrit("c2", "Pendant la coupure")
        attendre { Depot.serveurCoupeDepuis == 0L && Depot.pret(Service.SNAPCHAT) && apercuDe("p:c2") == "Pendant la coupure" }
    }

    @Test
    fun unAutreServeurRouteUnServicePuisRetire() {
        val s = serveur()
        demarrer(s)
        val autre = serveur()
        Depot.verifierAutre("127.0.0.1:${autre.port}", autre.codeJumelage!!)
        attendre { Depot.verifAutre != null }
        Depot.jumelerAutre()
        // Pairing is complete once the single other server lists Snapchat as offered.
        attendre { Depot.autres.singleOrNull()?.offerts == listOf("snapchat") }
        val id = autre.empreinte
        // liensAutres is keyed by the other server's fingerprint.
        attendre { Depot.liensAutres[id]?.connecte == true }
        // The personal server already serves Snapchat: nothing is routed at first.
        assertEquals(emptyList<String>(), Depot.autres.single().routes)

        // The route is already saved when routerAutre returns, since AutreServeur.lire reads it
        // back on the next line.
        Depot.routerAutre(id, Service.SNAPCHAT, true)
        assertEquals(listOf("snapchat"), AutreServeur.lire(app).single().routes)
        attendre { Depot.pret(Service.SNAPCHAT) && Depot.boite.size >= 3 }
        autre.snap.ecrit("c1", "Du second serveur")
        attendre { apercuDe("p:c1") == "Du second serveur" }

        // Removed: Snapchat comes back from the personal server.
        Depot.retirerAutre(id)
        assertTrue(Depot.autres.isEmpty() && Depot.liensAutres.isEmpty() && AutreServeur.lire(app).isEmpty())
        attendre { Depot.pret(Service.SNAPCHAT) && Depot.boite.size >= 3 }
        s.snap.ecrit("c1", "Du premier serveur")
        attendre { apercuDe("p:c1") == "Du premier serveur" }
    }

    @Test
    fun mcpOuvertPuisFerme() {
        val s = serveur()
        demarrer(s)
        Depot.actionMcp("ouvrir")
        // The stand-in's MCP port is its own port + 1: this server's answer, not an older one.
        attendre { !Depot.mcpOccupe && Depot.mcp?.port == s.port + 1 }
        val ouvert = Depot.mcp!!
        assertTrue(ouvert.ouvert && ouvert.jeton.isNotEmpty() && Depot.mcpErreur == null)
        Depot.actionMcp("fermer")
        attendre { !Depot.mcpOccupe && Depot.mcp?.ouvert == false }
        assertEquals("", Depot.mcp!!.jeton)
    }

    @Test
    fun unApercuDeLienVientDuServeur() {
        // HttpServer handles requests on its own threads, so the list of User-Agents is guarded by
        // synchronized.
        val agents = ArrayList<String>()
        // A blank 40×30 PNG, whose byte size is later compared with the saved preview image.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { e ->
            synchronized(agents) { agents += e.requestHeaders.getFirst("User-Agent").orEmpty() }
            // Paths ending in .png get the image. Any other path gets a page whose og:image points
            // to /tarte.png on the same host.
            val b = if (e.requestURI.path.endsWith(".png")) png.toByteArray() else
                ("<html><head><meta property=\"og:title\" content=\"Tarte au sucre\">" +
                    "<meta property=\"og:image\" content=\"/tarte.png\"></head></html>").toByteArray()
            e.sendResponseHeaders(200, b.size.toLong())
            e.responseBody.use { it.write(b) }
        }
        http.start()
        try {
            demarrer(serveur())
            val u = "http://127.0.0.1:${http.address.port}/tarte"
            val m = Msg.de(JSONObject().put("id", "m1").put("conv", "p:c1").put("text", "Regarde $u !"))
            // The request goes through Depot's server connection, not straight to the page.
            Apercus.demander(listOf(m), Depot.connexionServeur())
            attendre { Apercus.de(m) != null }
            val (lp, image) = Apercus.de(m)!!
            assertEquals(u, lp.url)
            assertEquals("Tarte au sucre", lp.title)
            // The server names the site by its host and fetched the page itself.
            assertEquals("127.0.0.1", lp.site)
            assertTrue(File(image!!).length() == png.size().toLong())
            // A request without a User-Agent is stored as an empty string and passes this check.
            assertTrue(synchronized(agents) { agents.all { "Android" !in it } })
        } finally {
            http.stop(0)
        }
    }
}
