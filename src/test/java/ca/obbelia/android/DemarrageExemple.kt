package ca.obbelia.android

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * Démarre l'app comme un téléphone et écrit son écran dans target/ecran.png :
 * `mvn test -Dtest=DemarrageExemple` (hors de `mvn test`, qui ne prend que les *Test).
 */
@RunWith(RobolectricTestRunner::class)
class DemarrageExemple {
    @Test
    fun demarrer() {
        // The host's part: create and show the launcher activity...
        val activite = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // ...run its main looper for 3 s, while the network threads work in real time...
        repeat(30) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        // ...and draw the screen.
        activite.ecran(File("target/ecran.png"))
        println("Écran écrit dans target/ecran.png")
    }
}
