/*
 * Checks resources under Robolectric. Every id in the generated R classes, the app's and the blur
 * library's, must resolve to a resource whose type and entry name match the class and field. The
 * Snapchat service icon must also render with the expected colour at a fixed point.
 */
package ca.obbelia.android

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import ca.obbelia.android.ui.iconeService
import org.jetbrains.skia.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RessourcesTest {
    @Test
    fun chaqueIdDeRJavaDesigneSaRessource() {
        val res = Robolectric.buildActivity(ComponentActivity::class.java).setup().get().resources
        val classes = R::class.java.classes + dev.chrisbanes.haze.blur.R::class.java.classes
        for (c in classes) for (f in c.fields) {
            // R fields are static ints, so getInt takes a null receiver.
            val id = f.getInt(null)
            // The first argument names the failing field in the assertion message. Dots in entry
            // names become underscores to match field names.
            assertEquals("${c.simpleName}.${f.name}", "${c.simpleName}/${f.name}", res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id).replace('.', '_'))
        }
    }

    @Test
    fun leLogoSnapchatEstJaune() {
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        a.setContent { Image(painterResource(iconeService(Service.SNAPCHAT)), null, Modifier.size(40.dp)) }
        // The frame ecran() returns is read back as a Skia bitmap so one pixel can be sampled.
        val image = Bitmap.makeFromImage(a.ecran())
        assertEquals(0xFFFFFC00.toInt(), image.getColor(40, 40))
    }
}
