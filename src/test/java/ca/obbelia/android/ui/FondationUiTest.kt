/*
 * Renders single Compose screens inside a bare ComponentActivity and checks their effects on the
 * Apparence, Marques and Prive objects. activite loads Marques and Apparence before the content is
 * set, then renders once. The tests then touch by text, or call a node's click action for rows
 * that may lie outside the screen. Pixel changes are measured by comparing the PNG bytes of two
 * renders.
 */
package ca.obbelia.android.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import ca.obbelia.android.Marques
import ca.obbelia.android.Prive
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class FondationUiTest {
    /**
     * Marques and Apparence are loaded before setContent, so the content reads stored values from
     * its first render.
     */
    private fun activite(contenu: @androidx.compose.runtime.Composable () -> Unit): ComponentActivity {
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        Marques.charger(a)
        Apparence.charger(a)
        a.setContent(contenu)
        a.ecran()
        return a
    }

    // Off-screen rows (below the fold of a scrolled sheet) are clicked through their semantics.
    private fun ComponentActivity.cliquer(texte: String) {
        // The OnClick semantics action is invoked directly, with no pointer event and no
        // scrolling. If no node shows the text, the !! throws.
        noeud(texte)!!.config[SemanticsActions.OnClick].action!!()
        ecran()
    }

    private fun ComponentActivity.png() = ecran().encodeToData(EncodedImageFormat.PNG)!!.bytes

    @Test
    fun themeEtTeinteChangentLEcran() {
        val a = activite { SectionSpam {} }
        // The theme and tint checks compare PNG bytes of two renders, so they only prove that some
        // pixel changed.
        val blanche = a.png()
        Apparence.choisirTheme(Theme.SOMBRE)
        assertFalse(blanche.contentEquals(a.png()))
        Apparence.choisirTheme(Theme.VERRE)
        Apparence.choisirTeinte(TEINTES[0])
        val lavande = a.png()
        Apparence.choisirTeinte(TEINTES[4])
        assertFalse(lavande.contentEquals(a.png()))
        // The tint survives a restart.
        Apparence.charger(a)
        assertEquals("menthe", Apparence.teinte.id)
        Apparence.choisirTheme(Theme.SNAP)
    }

    @Test
    fun feuilleMoodEnregistreMoodEtEmoji() {
        var fermee = false
        // The closing callback only records that it ran; Appliquer must call it.
        val a = activite { FeuilleMood("c1", "Camille") { fermee = true } }
        a.toucher("Amour")
        a.cliquer("🔥")
        a.toucher("Appliquer")
        assertTrue(fermee)
        assertEquals("amour", Marques.mood("c1"))
        assertEquals("🔥", Marques.emojiRapide("c1"))
    }

    @Test
    fun menuAvatarTroisChoix() {
        var fermetures = 0
        val a = activite { MenuAvatar { fermetures++ } }
        a.toucher("Initiale")
        assertEquals("initiale", Marques.avatarSource)

        // "Choisir une image…": the system picker answers with a file, which becomes the avatar.
        a.toucher("Choisir une image…")
        val demande = shadowOf(a).nextStartedActivityForResult
        // The file holds just three bytes, not an image. The assertion below needs the avatar file
        // to hold exactly those bytes.
        val image = File(a.cacheDir, "choisie.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(a).receiveResult(demande.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        a.ecran()
        assertEquals("fichier", Marques.avatarSource)
        assertTrue(File(Marques.avatarFichier!!).readBytes().contentEquals(byteArrayOf(1, 2, 3)))

        // "Créer un avatar…" opens the creator, whose page saves through the "Android" bridge.
        a.toucher("Créer un avatar…")
        var valide: File? = null
        val prefs = a.getSharedPreferences("avatars", 0)
        // The bridge is built directly with the "avatars" preferences, the id "moi" and a
        // main-thread Handler. Its save callback captures the file it writes.
        val pont = AvatarInterface(prefs, "moi", Handler(Looper.getMainLooper()), File(a.filesDir, "avatars"), { valide = it }, {})
        val png = Base64.getEncoder().encodeToString(a.png())
        pont.enregistrer(png, "{\"yeux\":\"clin\"}")
        // The save callback is posted to the main looper, so it runs only when the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(valide!!.isFile)
        assertTrue(pont.depart().contains("clin"))
        // By this point the menu's closing callback must have run exactly twice.
        assertEquals(2, fermetures)
    }

    @Test
    fun paveCodeActiveLaListePrivee() {
        val a = activite { ReglagesPrive() }
        Prive.charger(a)
        a.toucher("Liste privée")
        // The six digits are typed twice. Both rounds are needed before the private list becomes
        // active with that code.
        repeat(2) { "135790".forEach { a.toucher(it.toString()) } }
        assertTrue(Prive.actif)
        assertTrue(Prive.verifier("135790"))
        Prive.desactiver(a)
    }
}
