package ca.obbelia.android

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import ca.obbelia.android.ui.Apparence
import ca.obbelia.android.ui.EcranReglages
import ca.obbelia.android.ui.SectionReglages
import ca.obbelia.android.ui.Theme
import ca.obbelia.serveur.ServeurObbelia
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.nio.file.Files

/** Le jumelage et les réglages, faits à l'écran comme sur un téléphone. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class ReglagesTest {
    private fun attendre(a: ComponentActivity, fini: () -> Boolean) {
        val fin = System.currentTimeMillis() + 15_000
        while (!fini() && System.currentTimeMillis() < fin) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
            a.ecran()
        }
        assertTrue(fini())
    }

    @Test
    fun jumelageAvecLeServeurPuisOubli() {
        // Depot is an object: a test class run before may have left it started on its own server.
        if (Depot.demarre) Depot.arreter()
        val s = ServeurObbelia(Files.createTempDirectory("serveur").toFile()).demarrer()
        try {
            val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            a.ecran()
            val code = s.codeJumelage!!
            a.ecrire(t("Adresse du serveur"), "127.0.0.1:${s.port}")
            // A wrong code: the server refuses it and the screen says so.
            a.ecrire(t("Code à 6 chiffres"), if (code == "000000") "111111" else "000000")
            a.toucher(t("Continuer"))
            attendre(a) { !Depot.serveurOccupe && Depot.erreurServeur != null }
            assertNotNull(a.noeud(Depot.erreurServeur!!))
            assertNull(Depot.verifClient)

            // The right code shows the server's verification code; "Non" pairs nothing.
            a.ecrire(t("Code à 6 chiffres"), code)
            a.toucher(t("Continuer"))
            attendre(a) { a.noeud(t("Oui, c'est le même")) != null }
            assertNotNull(a.noeud(s.verification!!))
            a.toucher(t("Non"))
            assertNotNull(a.noeud(t("Jumelage annulé : les codes ne correspondaient pas.")))
            assertNull(Depot.serveur)

            // Again, confirmed: the app is paired and leaves the pairing screen for the list.
            a.toucher(t("Continuer"))
            attendre(a) { a.noeud(t("Oui, c'est le même")) != null }
            a.toucher(t("Oui, c'est le même"))
            attendre(a) { Depot.serveur != null && a.noeud(t("Continuer")) == null }
            assertEquals(s.empreinte, Depot.serveur!!.empreinte)

            // Settings > server > "Ne plus l'utiliser", confirmed: back to pairing.
            a.toucher(t("Réglages"))
            a.toucher(t("Ne plus l'utiliser"))
            assertNotNull(a.noeud(t("Ne plus utiliser ce serveur ?")))
            a.toucher(t("Ne plus l'utiliser"))
            attendre(a) { a.noeud(t("Continuer")) != null }
            assertNull(Depot.serveur)
        } finally {
            s.arreter()
        }
    }

    @Test
    fun themeLangueGestesEtApercusChangentDepuisLesReglages() {
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        Apparence.charger(a); Langue.charger(a); Apercus.charger(a); Gestes.charger(a)
        a.setContent { EcranReglages(SectionReglages.APPARENCE) {} }
        try {
            // The theme: the screen is drawn in the dark palette.
            val avant = a.ecran().encodeToData()!!.bytes
            a.toucher(t("Sombre"))
            assertEquals(Theme.SOMBRE, Apparence.theme)
            // Kept across a restart.
            Apparence.charger(a)
            assertEquals(Theme.SOMBRE, Apparence.theme)
            assertFalse(avant.contentEquals(a.ecran().encodeToData()!!.bytes))

            // Link previews off: a message's link gets no preview any more.
            val m = Msg.de(JSONObject().put("id", "m1").put("conv", "p:c1").put("text", "Regarde https://exemple.test/page"))
            Apercus.pages["https://exemple.test/page"] = LienApercu("https://exemple.test/page", "Titre", "", "exemple.test")
            assertNotNull(Apercus.de(m))
            a.toucher(t("Aperçus des liens"))
            assertFalse(Apercus.actifs)
            assertNull(Apercus.de(m))

            // The swipes: the left swipe (the second row) now does nothing.
            a.toucher(t("Conversations"))
            assertEquals(ActionGeste.ARCHIVER, Gestes.gauche)
            a.toucher(t("Rien"))
            assertEquals(ActionGeste.RIEN, Gestes.gauche)
            Gestes.charger(a)
            assertEquals(ActionGeste.RIEN, Gestes.gauche)

            // The language: the screen turns to English at once.
            a.toucher(t("Langue"))
            a.toucher("English")
            assertTrue(Langue.anglais)
            assertNotNull(a.noeud("Settings"))
            assertNotEquals("Réglages", t("Réglages"))
        } finally {
            Apparence.choisirTheme(Theme.SNAP); Langue.choisir("fr"); Apercus.choisir(true)
            Gestes.choisirGauche(ActionGeste.ARCHIVER)
        }
    }
}
