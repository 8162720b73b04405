/*
 * Opens the avatar menu, touches the image choice, and answers the pick intent it started with a
 * content Uri whose stream holds three bytes. The chosen image must become a file avatar of that
 * size. The menu's close callback must have run.
 */
package ca.obbelia.android.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import ca.obbelia.android.Marques
import ca.obbelia.android.t
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChoixImageTest {
    @Test
    fun lImageChoisieDansLeTelephoneDevientLAvatar() {
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var ferme = false
        a.setContent { MenuAvatar { ferme = true } }
        a.ecran()
        a.toucher(t("Choisir une image…"))
        // Robolectric records the intent started for a result instead of launching a picker.
        val demande = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, demande.intent.action)
        // The system picker answers with a content Uri.
        val uri = Uri.parse("content://photos/1")
        shadowOf(a.contentResolver).registerInputStream(uri, byteArrayOf(1, 2, 3).inputStream())
        // Delivering RESULT_OK with the Uri runs the menu's result handler directly.
        shadowOf(a).receiveResult(demande.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals("fichier", Marques.avatarSource)
        // The file's length matches the three bytes registered for the Uri.
        assertEquals(3L, File(Marques.avatarFichier!!).length())
        assertTrue(ferme)
    }
}
