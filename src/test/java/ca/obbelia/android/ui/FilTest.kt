/*
 * Drives MainActivity under Robolectric against a real ServeurObbelia on a temporary folder. The
 * tests check that a conversation's thread loads, pages back, sends text and media, retries a
 * failed upload, previews links, opens attachments and accepts a message request. The server and
 * the pairing sit in the companion and are shared by every test, so data written by one test stays
 * on the server for the tests that follow. Each test starts with ouvrir, which resets Depot,
 * stores the pairing and opens a conversation. After that, attendre polls a condition while it
 * renders the screen and lets both real time and the main looper move on.
 */
package ca.obbelia.android.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getAllSemanticsNodes
import ca.obbelia.android.ConfigServeur
import ca.obbelia.android.Depot
import ca.obbelia.android.Jumelage
import ca.obbelia.android.MainActivity
import ca.obbelia.android.Service
import ca.obbelia.serveur.ServeurObbelia
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/** Le fil d'une conversation, par MainActivity, contre le serveur d'essai. */
@RunWith(RobolectricTestRunner::class)
class FilTest {
    /**
     * These fields are shared by every test in the class. The folder is made once, on first use,
     * and the server and pairing are created by the first test that needs them, then reused.
     */
    companion object {
        private val dossier by lazy { Files.createTempDirectory("obbelia-fil").toFile() }
        private var serveur: ServeurObbelia? = null
        private var config: ConfigServeur? = null

        /**
         * Port 0 is passed to ServeurObbelia here, and the tests read the port it actually listens
         * on from port. unEnvoiEchoueEstRecommence replaces this field with a server restarted on
         * that same port.
         */
        private fun serveur() = serveur ?: ServeurObbelia(dossier, 0).demarrer().also { serveur = it }
    }

    /** Jumelé au serveur d'essai, lance l'app et ouvre la conversation [nom] de la liste. */
    private fun ouvrir(nom: String): MainActivity {
        // A Depot left running by an earlier test is stopped before its lists are cleared.
        if (Depot.demarre) Depot.arreter()
        // As in AppTest: the fresh list, not one left by an earlier test, is what gets touched.
        Depot.etats.clear(); Depot.convs.clear()
        val s = serveur()
        // The pairing runs only once, so codeJumelage is read only while no config is kept yet.
        // Later tests reuse the config, which stays valid only while the server keeps its port.
        val c = config ?: Jumelage.jumeler(Jumelage.verifier("127.0.0.1:${s.port}", s.codeJumelage!!), "essai")
            .also { config = it }
        ConfigServeur.garder(RuntimeEnvironment.getApplication(), c)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Touching before the Snapchat service is ready and the row is drawn would fail in
        // toucher, because no node would show the name yet.
        attendre(a) { Depot.pret(Service.SNAPCHAT) && a.voit(nom) }
        a.toucher(nom)
        return a
    }

    /**
     * Gives up with "délai dépassé" after 20 s. Each round renders the screen first, which runs
     * the main-looper tasks that are due. It then tests cond before the deadline, so a condition
     * that is already met never fails. Last, it sleeps 40 ms of real time for the server's threads
     * and moves the paused looper on by 40 ms.
     */
    private fun attendre(a: MainActivity, cond: () -> Boolean) {
        val fin = System.currentTimeMillis() + 20_000
        while (true) {
            a.ecran()
            if (cond()) return
            check(System.currentTimeMillis() < fin) { "délai dépassé" }
            Thread.sleep(40)
            ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS)
        }
    }

    private fun MainActivity.voit(texte: String) = noeud(texte) != null

    /** Le sélecteur de photos du téléphone rend une image PNG. */
    private fun choisirPhoto(a: MainActivity) {
        // Without this mapping, the picked photo would not resolve to image/png.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        // A 64×48 PNG is made in memory and served as the content of a made-up content Uri.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", it) }
        val uri = Uri.parse("content://photos/photo.png")
        shadowOf(a.contentResolver).registerInputStream(uri, png.toByteArray().inputStream())
        a.toucher("Joindre")
        a.toucher("Photos et vidéos")
        // The tap starts the picker for a result. Answering it with RESULT_OK and the Uri is what
        // returns the photo to the app.
        val demande = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(demande.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * Counts only messages of our own with local false, that is, ones the server has sent back,
     * that carry the picked photo.png.
     */
    private fun photoConfirmee(conv: String) =
        Depot.messages[conv].orEmpty().any { it.fromMe && !it.local && it.attachments.any { p -> p.name == "photo.png" } }

    @Test
    fun ouvrirUneConversationMontreSesMessages() {
        val a = ouvrir("Randonnée")
        attendre(a) { a.voit("On part à 8 h ?") && a.voit("Plutôt 9 h") && a.voit("Va pour 9 h") }
        // A group shows who wrote.
        assertEquals(true, a.voit("Chloé Roy"))
    }

    @Test
    fun chargerLesMessagesPlusAnciens() {
        val s = serveur()
        // Writes 65 messages into c2 before opening. The test relies on the first load stopping
        // short of the older "Tu as vu le match hier ?", so that the button to load earlier
        // messages has a reason to appear.
        repeat(65) { s.snap.ecrit("c2", "Message n° $it") }
        val a = ouvrir("Bruno Tremblay")
        attendre(a) { a.voit("Message n° 64") }
        // The message list is found as the first merged node that offers ScrollToIndex; first
        // throws if no node offers it.
        val liste = a.scene!!.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
            .first { SemanticsActions.ScrollToIndex in it.config }
        // Scrolling to index 0 reaches the top of the loaded messages, where "Messages plus
        // anciens" should appear.
        liste.config[SemanticsActions.ScrollToIndex].action!!(0)
        attendre(a) { a.voit("Messages plus anciens") }
        a.toucher("Messages plus anciens")
        attendre(a) { a.voit("Tu as vu le match hier ?") }
    }

    @Test
    fun envoyerUnTexteConfirmeParLeServeur() {
        val a = ouvrir("Alice Martin")
        attendre(a) { a.voit("Oui, avec plaisir") }
        a.ecrire("Message", "Coucou du test")
        a.toucher("Envoyer")
        // Waits until the text is back from the server with local false and the row shows
        // "Envoyé".
        attendre(a) { Depot.messages["p:c1"].orEmpty().any { it.text == "Coucou du test" && !it.local } && a.voit("Envoyé") }
    }

    @Test
    fun unEnvoiEchoueEstRecommence() {
        val a = ouvrir("Randonnée")
        attendre(a) { a.voit("Va pour 9 h") }
        // The server goes away: the photo cannot be uploaded.
        val port = serveur().port
        serveur!!.arreter()
        try {
            // Waits until Depot has noticed the outage before picking, so that the upload surely
            // fails.
            attendre(a) { Depot.serveurCoupeDepuis != 0L }
            choisirPhoto(a)
            attendre(a) { a.voit("Échec de l'envoi · Réessayer") }
        } finally {
            // It comes back; a tap sends the photo again.
            serveur = ServeurObbelia(dossier, port).demarrer()
        }
        // The retry tap is made only after the server is back and Snapchat is ready again.
        attendre(a) { Depot.serveurCoupeDepuis == 0L && Depot.pret(Service.SNAPCHAT) }
        a.toucher("Échec de l'envoi · Réessayer")
        attendre(a) { photoConfirmee("p:g1") && a.voit("Envoyé") }
    }

    @Test
    fun envoyerUnePhoto() {
        val a = ouvrir("Randonnée")
        attendre(a) { a.voit("Va pour 9 h") }
        choisirPhoto(a)
        attendre(a) { photoConfirmee("p:g1") && a.voit("Envoyé") && a.voit("photo.png") }
    }

    @Test
    fun ouvrirUnePieceRecue() {
        val a = ouvrir("Alice Martin")
        attendre(a) { a.voit("Oui, avec plaisir") }
        serveur().snap.photo("c1")
        // Its preview is downloaded and shown; a tap opens it with the phone's viewer.
        attendre(a) {
            // Uses the newest message in c1 and its first attachment. The condition holds once
            // that attachment's mediaId is in Depot.medias and its name is on screen.
            val p = Depot.messages["p:c1"]?.lastOrNull()?.attachments?.firstOrNull()
            p != null && p.mediaId in Depot.medias && a.voit(p.name)
        }
        a.toucher(Depot.messages["p:c1"]!!.last().attachments.first().name)
        // The viewer is started through the application, so its shadow gives the Intent, which
        // must be ACTION_VIEW with type image/png.
        val vue = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, vue.action)
        assertEquals("image/png", vue.type)
    }

    @Test
    fun unApercuDeLienParait() {
        // A JDK HttpServer on a port the system chooses serves one page with og:title and
        // og:description. The preview must show both of them.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/recette") { e ->
            val b = ("<html><head><meta property=\"og:title\" content=\"Pouding chômeur\">" +
                "<meta property=\"og:description\" content=\"La recette de grand-maman\"></head></html>").toByteArray()
            e.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            e.sendResponseHeaders(200, b.size.toLong())
            e.responseBody.use { it.write(b) }
        }
        http.start()
        try {
            val a = ouvrir("Alice Martin")
            attendre(a) { a.voit("Oui, avec plaisir") }
            serveur().snap.ecrit("c1", "Regarde http://127.0.0.1:${http.address.port}/recette")
            attendre(a) { a.voit("Pouding chômeur") && a.voit("La recette de grand-maman") }
        } finally {
            // Stopped in finally, with no delay, so a failed wait does not leave it listening.
            http.stop(0)
        }
    }

    @Test
    fun envoyerUnePhotoDeLAppareil() {
        val a = ouvrir("Randonnée")
        attendre(a) { a.voit("Va pour 9 h") }
        // This mapping lets the photo written as .jpg be sent with the mime type image/jpeg.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg")
        a.toucher("Joindre")
        a.toucher("Appareil photo")
        // The camera app writes its photo into the file the app hands it, then answers.
        val demande = shadowOf(a).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, demande.intent.action)
        // The file the app hands to the camera. The test writes a 64×48 JPEG into it, then answers
        // RESULT_OK with no data, because the capture result reads only the result code.
        val sortie = demande.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        a.contentResolver.openOutputStream(sortie)!!.use { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        shadowOf(a).receiveResult(demande.intent, Activity.RESULT_OK, null)
        attendre(a) {
            Depot.messages["p:g1"].orEmpty().any { it.fromMe && !it.local && it.attachments.any { p -> p.mime == "image/jpeg" } }
        }
    }

    @Test
    fun accepterUneDemandeDeMessage() {
        // The request row opens the list of requests. Gabriel Lévesque's conversation then maps to
        // p:c4 in Depot.
        val a = ouvrir("Demande de message · 1")
        a.toucher("Gabriel Lévesque")
        attendre(a) { a.voit("Salut ! On s'est croisés au festival ?") && a.voit("Accepter") }
        a.toucher("Accepter")
        // The server sends the conversation again without the flag: the banner goes, a reply goes through.
        attendre(a) { !a.voit("Accepter") }
        a.ecrire("Message", "Oui, c'était moi")
        a.toucher("Envoyer")
        attendre(a) { Depot.messages["p:c4"].orEmpty().any { it.text == "Oui, c'était moi" && !it.local } }
    }
}
