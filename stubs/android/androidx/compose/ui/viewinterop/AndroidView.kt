// Stand-in for androidx.compose.ui.viewinterop.AndroidView (Android Compose): makes and releases the View; draws an empty box.
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

/** Crée la vue avec [factory] et la libère avec [onRelease] ; une vue Android n'est pas dessinée ici. */
@Composable
fun <T : View> AndroidView(factory: (Context) -> T, modifier: Modifier = Modifier, onRelease: (T) -> Unit = {}) {
    val ctx = LocalContext.current
    val vue = remember(ctx) { factory(ctx) }
    DisposableEffect(vue) { onDispose { onRelease(vue) } }
    Box(modifier)
}
