package ca.obbelia.android

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import androidx.car.app.CarContext
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import ca.obbelia.serveur.ServeurObbelia
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.file.Files

/** Le fond de l'app (cache, notifications, voiture) contre le serveur d'essai, sans écran. */
@RunWith(RobolectricTestRunner::class)
class FondTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var s: ServeurObbelia

    @Before
    fun avant() {
        // Depot is an object: nothing from an earlier test or class may leak in.
        if (Depot.demarre) Depot.arreter()
        Depot.etats.clear(); Depot.convs.clear(); Depot.archives.clear(); Depot.messages.clear()
        Depot.ouverte = null; Depot.visible = false
        s = ServeurObbelia(Files.createTempDirectory("obbelia-fond").toFile()).demarrer()
        ConfigServeur.garder(app, Jumelage.jumeler(Jumelage.verifier("127.0.0.1:${s.port}", s.codeJumelage!!), "essai"))
    }

    @After
    fun apres() {
        if (Depot.demarre) Depot.arreter()
        s.arreter()
    }

    private fun lancer() {
        PontService.lancer(app)
        attendre { Depot.pret(Service.SNAPCHAT) && Depot.convs.size >= 3 }
    }

    private fun aTexte(conv: String, texte: String) = Depot.messages[conv].orEmpty().any { it.text == texte }

    @Test
    fun listesEtFilDuCacheServeurCoupe() {
        CacheConvs.toutEffacer()
        lancer()
        Depot.prechargerFil("p:g1")
        attendre { aTexte("p:g1", "Va pour 9 h") }
        CacheConvs.ecrireMaintenant()
        s.arreter()
        Depot.arreter()
        Depot.etats.clear(); Depot.convs.clear(); Depot.archives.clear(); Depot.messages.clear()
        Depot.demarrer(app)
        attendre { Depot.convs.any { it.name == "Randonnée" } && aTexte("p:g1", "Va pour 9 h") }
        assertEquals(setOf("p:c1", "p:c2", "p:g1", "p:c4"), Depot.convs.map { it.id }.toSet())
        assertFalse(Depot.pret(Service.SNAPCHAT))
    }

    @Test
    fun unMessageRecuNotifieEtSaReponsePart() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun notif(nom: String) = nm.allNotifications.firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == nom }
        lancer()
        fun recoit(conv: String, texte: String) { s.snap.ecrit(conv, texte); attendre { aTexte("p:$conv", texte) } }
        // Muted, private or open on screen: no notification.
        Marques.poserSourdine(listOf("p:c2"), System.currentTimeMillis() + 3_600_000)
        Marques.rendrePrivee("p:g1", true)
        try {
            recoit("c2", "En sourdine")
            recoit("g1", "En privé")
        } finally {
            Marques.poserSourdine(listOf("p:c2"), null)
            Marques.rendrePrivee("p:g1", false)
        }
        Depot.ouverte = "p:c1"; Depot.visible = true
        recoit("c1", "Sous tes yeux")
        Depot.ouverte = null; Depot.visible = false
        assertEquals(emptyList<Notification>(), nm.allNotifications)
        recoit("c2", "Tu viens ce soir ?")
        val n = notif("Bruno Tremblay")
        assertNotNull(n)
        assertNull(notif("Alice Martin"))
        // "Répondre": the typed reply goes back through AutoRecepteur to the server.
        val action = n!!.actions.first { it.remoteInputs?.isNotEmpty() == true }
        val saisie = Intent()
        RemoteInput.addResultsToIntent(action.remoteInputs, saisie, Bundle().apply { putCharSequence("reponse", "Oui, j'arrive") })
        action.actionIntent.send(app, 0, saisie)
        attendre { synchronized(s.snap) { s.snap.fils["c2"]!!.msgs.any { it.optBoolean("from_me") && it.optString("text") == "Oui, j'arrive" } } }
    }

    @Test
    fun laVoitureListeLesConversations() {
        lancer()
        val ecran = SessionVoiture().apply { carContext = CarContext(app) }.onCreateScreen(Intent())
        val lignes = (ecran.onGetTemplate() as ListTemplate).singleList!!.items.map { it as Row }
        val nonLu = lignes.associate { it.title.toString() to it.texts.joinToString().startsWith("● " + t("Non lu")) }
        assertEquals(mapOf("Gabriel Lévesque" to false, "Randonnée" to false, "Bruno Tremblay" to false, "Alice Martin" to true),
            nonLu)
    }
}
