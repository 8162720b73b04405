// Stand-in for androidx.activity.ComponentActivity: an Activity that is a LifecycleOwner and hosts the Compose
// content of compose.setContent in an ImageComposeScene, which tests (and the README's start) render and touch.
package androidx.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.center
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.toSize
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import java.io.File
import java.util.concurrent.TimeUnit

open class ComponentActivity : Activity(), LifecycleOwner {
    // Unsafe: the main-thread check of LifecycleRegistry knows only the desktop's UI thread.
    private val registre = LifecycleRegistry.createUnsafe(this)
    override val lifecycle: Lifecycle get() = registre

    /** La scène qui tient le contenu de setContent (null avant) : l'écran de l'activité. */
    var scene: ImageComposeScene? = null
        internal set

    // Result callbacks of rememberLauncherForActivityResult, by request code.
    internal val attentes = HashMap<Int, (Int, Intent?) -> Unit>()
    internal var codes = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registre.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() { super.onStart(); registre.handleLifecycleEvent(Lifecycle.Event.ON_START) }
    override fun onResume() { super.onResume(); registre.handleLifecycleEvent(Lifecycle.Event.ON_RESUME) }
    override fun onPause() { registre.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE); super.onPause() }
    override fun onStop() { registre.handleLifecycleEvent(Lifecycle.Event.ON_STOP); super.onStop() }

    override fun onDestroy() {
        registre.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        scene?.close()
        scene = null
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        attentes[requestCode]?.invoke(resultCode, data)
    }

    /**
     * Rend l'écran et l'écrit en PNG dans [fichier] s'il est donné. Les tâches dues du fil
     * principal passent d'abord ; tant qu'il en reste ou que le contenu change, une autre
     * image suit, 16 ms plus tard (30 au plus).
     */
    fun ecran(fichier: File? = null): Image {
        val s = checkNotNull(scene) { "setContent n'a pas été appelé" }
        var image = s.render(SystemClock.uptimeMillis() * 1_000_000)
        var n = 0
        while (n++ < 30 && (s.hasInvalidations() || !Looper.getMainLooper().queue.isIdle)) {
            laisserPasser(16)
            image = s.render(SystemClock.uptimeMillis() * 1_000_000)
        }
        fichier?.let {
            it.absoluteFile.parentFile.mkdirs()
            it.writeBytes(checkNotNull(image.encodeToData(EncodedImageFormat.PNG)).bytes)
        }
        return image
    }

    /** Le nœud (arbre fusionné) dont un texte, une description ou le champ vaut [texte] ; le plus haut s'il y en a plusieurs. */
    fun noeud(texte: String): SemanticsNode? =
        scene?.semanticsOwners.orEmpty().flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }.lastOrNull { n ->
            val c = n.config
            c.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == texte } ||
                c.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it == texte } ||
                c.getOrNull(SemanticsProperties.EditableText)?.text == texte
        }

    /** Touche du doigt le centre du nœud qui montre [texte] (amené d'abord dans l'écran s'il défile), puis rend l'écran. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun toucher(texte: String) {
        var n = trouver(texte)
        if (n.boundsInWindow.isEmpty) {
            // Clipped away: the nearest scrolling parent brings it to its middle, as a finger would.
            var p = n.parent
            while (p != null && p.config.getOrNull(SemanticsActions.ScrollBy) == null) p = p.parent
            if (p != null) {
                val d = n.positionInWindow + n.size.toSize().center - p.boundsInWindow.center
                p.config[SemanticsActions.ScrollBy].action?.invoke(d.x, d.y)
                ecran()
                n = trouver(texte)
            }
        }
        val centre = n.boundsInWindow.center
        val s = scene!!
        onUserInteraction() // as Activity.dispatchTouchEvent does for every touch
        s.sendPointerEvent(PointerEventType.Press, centre)
        laisserPasser(50)
        s.sendPointerEvent(PointerEventType.Release, centre)
        ecran()
    }

    /** Remplace par [valeur] le texte du champ qui montre [texte] (sa valeur, son étiquette ou son indice), puis rend l'écran. */
    fun ecrire(texte: String, valeur: String) {
        val n = trouver(texte)
        onUserInteraction()
        checkNotNull(n.config.getOrNull(SemanticsActions.SetText)?.action) { "« $texte » n'est pas un champ" }(AnnotatedString(valeur))
        ecran()
    }

    private fun trouver(texte: String) = checkNotNull(noeud(texte)) { "rien à l'écran ne montre « $texte »" }

    // Under Robolectric the paused main looper runs its tasks only when asked: this lets [ms] pass on its clock.
    private fun laisserPasser(ms: Long) {
        Class.forName("org.robolectric.shadows.ShadowLooper")
            .getMethod("idleMainLooper", Long::class.java, TimeUnit::class.java).invoke(null, ms, TimeUnit.MILLISECONDS)
    }
}
