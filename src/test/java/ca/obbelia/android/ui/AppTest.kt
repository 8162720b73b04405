/*
 * Drives MainActivity's conversation list against one test server shared by the whole class. The
 * server starts lazily on first use and pairing happens only once, with the config reused. Before
 * each launch the test clears Depot's states and conversations, then waits for the Snapchat list.
 * Tests loop, drawing frames and idling the main looper until text appears. They also send pointer
 * events to the Compose scene for a swipe, type into search, and mark conversations private,
 * undoing those marks in finally blocks.
 */
package ca.obbelia.android.ui

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsProperties
import ca.obbelia.android.ActivitePrivee
import ca.obbelia.android.ConfigServeur
import ca.obbelia.android.Depot
import ca.obbelia.android.Jumelage
import ca.obbelia.android.MainActivity
import ca.obbelia.android.Marques
import ca.obbelia.android.Prive
import ca.obbelia.android.Service
import ca.obbelia.serveur.ServeurObbelia
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/** La liste de App, par MainActivity, sur les conversations du serveur d'essai. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    companion object {
        /**
         * Lazy and in the companion, so every test in the class uses one server; it is not stopped
         * here.
         */
        private val serveur by lazy { ServeurObbelia(Files.createTempDirectory("obbelia-app").toFile(), 0).demarrer() }
        /**
         * The pairing result, kept across tests so the server's code is verified only once.
         */
        private var config: ConfigServeur? = null
    }

    /** Jumelé au serveur d'essai (une fois), lance l'activité et attend ses conversations. */
    private fun lancer(cls: Class<out MainActivity> = MainActivity::class.java): MainActivity {
        if (Depot.demarre) Depot.arreter()
        // A fresh bridge must report itself ready again, and its list replace the one an earlier
        // test left in memory, before the test goes on: rows that move mid-gesture miss it.
        Depot.etats.clear(); Depot.convs.clear()
        // config is null only on the first call. Later launches save the same pairing again.
        val c = config ?: Jumelage.jumeler(
            Jumelage.verifier("127.0.0.1:${serveur.port}", serveur.codeJumelage!!), "essai",
        ).also { config = it }
        ConfigServeur.garder(RuntimeEnvironment.getApplication(), c)
        // cls lets a test launch a MainActivity subclass such as ActivitePrivee.
        val a = Robolectric.buildActivity(cls).setup().get()
        attendre(a) { Depot.pret(Service.SNAPCHAT) && Depot.boite.size >= 3 }
        return a
    }

    /**
     * Draws a frame before each check so noeud sees the latest composition. On timeout it saves a
     * screenshot to target/app-echec.png before failing.
     */
    private fun attendre(a: MainActivity, cond: () -> Boolean) {
        val fin = System.currentTimeMillis() + 15_000
        while (true) {
            a.ecran()
            if (cond()) return
            if (System.currentTimeMillis() > fin) {
                a.ecran(java.io.File("target/app-echec.png"))
                error("délai dépassé")
            }
            Thread.sleep(40)
            ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS)
        }
    }

    private fun MainActivity.voit(texte: String) = noeud(texte) != null

    @Test
    fun listeNeuvesEnHautAvecNonLus() {
        val a = lancer()
        attendre(a) { a.voit("Randonnée") && a.voit("Bruno Tremblay") && a.voit("Alice Martin") }
        // Top edge in window coordinates: a smaller value means higher on screen.
        fun haut(nom: String) = a.noeud(nom)!!.boundsInWindow.top
        assertTrue(haut("Randonnée") < haut("Bruno Tremblay"))
        assertTrue(haut("Bruno Tremblay") < haut("Alice Martin"))
        // Only Alice's conversation is unread on the server.
        val nonLu = a.noeud("Non lu")!!
        // The node labelled Non lu must also carry Alice Martin among its texts, tying the marker
        // to her row.
        assertTrue(nonLu.config[SemanticsProperties.Text].any { it.text == "Alice Martin" })
    }

    @OptIn(ExperimentalComposeUiApi::class)
    @Test
    fun glisserArchiveEtAnnuler() {
        val a = lancer()
        attendre(a) { a.voit("Bruno Tremblay") }
        val r = a.noeud("Bruno Tremblay")!!.boundsInWindow
        val s = a.scene!!
        // A swipe to the left: archive, by default.
        s.sendPointerEvent(PointerEventType.Press, Offset(r.right - 8f, r.center.y))
        // Twelve moves of 7% of the row width each, 84% in all. Each move comes after 16 ms of
        // looper time, so time passes during the drag.
        for (i in 1..12) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            s.sendPointerEvent(PointerEventType.Move, Offset(r.right - 8f - i * r.width * 0.07f, r.center.y))
        }
        // Released at the last move's point.
        s.sendPointerEvent(PointerEventType.Release, Offset(r.right - 8f - 12 * r.width * 0.07f, r.center.y))
        // p:c2 is the conversation whose row shows Bruno Tremblay. It must be archived and absent
        // from the inbox.
        attendre(a) { Marques.estArchivee("p:c2") && a.voit("Conversation archivée") }
        assertFalse(Depot.boite.any { it.id == "p:c2" })
        a.toucher("Annuler")
        attendre(a) { !Marques.estArchivee("p:c2") && a.voit("Bruno Tremblay") }
    }

    @Test
    fun rechercheTrouveUnContactEtCommence() {
        val a = lancer()
        a.toucher("Rechercher")
        a.ecrire("Rechercher", "Chlo")
        // The server's search finds the friend; choosing her offers a new chat, which opens.
        attendre(a) { a.voit("Nouveau chat · Snapchat") }
        a.toucher("Nouveau chat · Snapchat")
        // After the first touch, the screen must show p:u3 and the new-chat entry with Personnes
        // gone. The second touch must open the chat.
        attendre(a) { a.voit("p:u3") && a.voit("Nouveau chat · Snapchat") && !a.voit("Personnes") }
        a.toucher("Nouveau chat · Snapchat")
        attendre(a) { a.voit("Merci pour hier !") && !a.voit("Nouveau message") }
    }

    @Test
    fun rechercheAmisEtDemande() {
        val a = lancer()
        a.toucher("Rechercher")
        a.ecrire("Rechercher", "David")
        // Searching Snapchat for friends is a separate entry offered after typing the query.
        attendre(a) { a.voit("Chercher « David » sur Snapchat") }
        a.toucher("Chercher « David » sur Snapchat")
        attendre(a) { a.voit("David Gagnon") && a.voit("Ajouter") }
        a.toucher("Ajouter")
        attendre(a) { a.voit("Demande envoyée") }
    }

    @Test
    fun listePriveeDemandeLeCode() {
        val ctx = RuntimeEnvironment.getApplication()
        Prive.charger(ctx)
        // The code is set before launch so the private activity starts locked. p:c2 is made
        // private once the list is up.
        Prive.poserCode(ctx, "135790")
        val a = lancer(ActivitePrivee::class.java)
        Marques.rendrePrivee("p:c2", true)
        try {
            attendre(a) { a.voit("Entre ton code") }
            assertFalse(a.voit("Bruno Tremblay"))
            "135790".forEach { a.toucher(it.toString()) }
            attendre(a) { a.voit("Bruno Tremblay") }
            // Unlocked, the private list shows Bruno Tremblay but not Alice Martin's conversation,
            // which is not private.
            assertFalse(a.voit("Alice Martin"))
        } finally {
            Marques.rendrePrivee("p:c2", false)
            // Disabled in finally so the code does not lock later tests.
            Prive.desactiver(ctx)
        }
    }

    @Test
    fun unePersonnePriveeNEstPasTrouveeDansLaListe() {
        val a = lancer()
        Marques.rendrePrivee("p:c1", true)
        try {
            a.toucher("Rechercher")
            a.ecrire("Rechercher", "Alice")
            // The server's answer is in: neither her conversation nor the person shows.
            attendre(a) { Depot.rechercheRepondue == "Alice" }
            assertFalse(a.voit("Alice Martin"))
        } finally {
            Marques.rendrePrivee("p:c1", false)
        }
    }
}
