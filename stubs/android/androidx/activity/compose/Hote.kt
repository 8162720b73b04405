// Stand-in for androidx.activity.compose (setContent, rememberLauncherForActivityResult) over the ComponentActivity stand-in.
package androidx.activity.compose

import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Density
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Delay
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.InternalCoroutinesApi
import kotlin.coroutines.CoroutineContext

/** Montre [content] : une scène de la taille de l'écran, avec LocalContext et LocalLifecycleOwner = l'activité. */
fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    scene?.close()
    val m = resources.displayMetrics
    // Unlike the library's setContent, which sets a ComposeView as the content view, this draws
    // into an off-screen ImageComposeScene sized to the display.
    scene = ImageComposeScene(
        m.widthPixels, m.heightPixels, Density(m.density, resources.configuration.fontScale),
        coroutineContext = FilPrincipal(),
    ) {
        CompositionLocalProvider(LocalContext provides this, LocalLifecycleOwner provides this, content = content)
    }
}

// As on a phone, the content's coroutines and their delays run on the main looper.
@OptIn(InternalCoroutinesApi::class, ExperimentalCoroutinesApi::class)
private class FilPrincipal : CoroutineDispatcher(), Delay {
    private val h = Handler(Looper.getMainLooper())
    override fun dispatch(context: CoroutineContext, block: Runnable) { h.post(block) }
    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
        val r = Runnable { with(continuation) { resumeUndispatched(Unit) } }
        h.postDelayed(r, timeMillis)
        continuation.invokeOnCancellation { h.removeCallbacks(r) }
    }
}

/** Lance l'activité du contrat ; son résultat revient par onActivityResult. */
class ManagedActivityResultLauncher<I, O> internal constructor(
    private val activite: ComponentActivity, private val contrat: State<ActivityResultContract<I, O>>, internal val code: Int,
) {
    @Suppress("DEPRECATION")
    fun launch(input: I) = activite.startActivityForResult(contrat.value.createIntent(activite, input), code)
}

@Composable
fun <I, O> rememberLauncherForActivityResult(contract: ActivityResultContract<I, O>, onResult: (O) -> Unit): ManagedActivityResultLauncher<I, O> {
    val activite = LocalContext.current as ComponentActivity
    val contrat = rememberUpdatedState(contract)
    val rappel = rememberUpdatedState(onResult)
    // The library registers with the activity's ActivityResultRegistry; this takes a request code
    // from a counter and hears back by onActivityResult.
    val lanceur = remember(activite) { ManagedActivityResultLauncher(activite, contrat, ++activite.codes) }
    DisposableEffect(lanceur) {
        activite.attentes[lanceur.code] = { resultat, data -> rappel.value(contrat.value.parseResult(resultat, data)) }
        onDispose { activite.attentes.remove(lanceur.code) }
    }
    return lanceur
}
