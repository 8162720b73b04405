/*
 * Opens a dialog whose only content is a WebView. The AndroidView factory builds it once, wires
 * the bridge and console logger, and loads the page with the script inlined; onRelease destroys
 * it. onValider and onFermer are handed to AvatarInterface, which calls them on the main thread
 * through the shared handler, while dismissing the dialog calls onFermer directly.
 */
package ca.obbelia.android.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File

/**
 * Créateur d'avatar affiché dans une WebView plein écran. La page et son script
 * viennent des assets, le réseau est bloqué et le pont « Android » ne sait que
 * donner les options de départ, enregistrer l'image ou annuler. L'image est
 * enregistrée en JPEG sous le nom de son SHA-256.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun CreateurAvatar(cle: String, dossier: File, onFermer: () -> Unit, onValider: (File) -> Unit) {
    val appareil = LocalContext.current
    // Remembered so the prefs and handler keep their identity across recompositions; every key
    // shares the one prefs file.
    val prefs = remember { appareil.getSharedPreferences("avatars", Context.MODE_PRIVATE) }
    val principal = remember { Handler(Looper.getMainLooper()) }
    // With the platform default width off, the content can fill the screen, and systemBarsPadding
    // keeps it clear of the bars because the dialog does not fit system windows.
    Dialog(
        onDismissRequest = onFermer,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        AndroidView(
            modifier = Modifier.fillMaxSize().background(Color.White).systemBarsPadding(),
            factory = { contexte ->
                if ((contexte.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    // Remote debugging is turned on only for debuggable builds.
                    WebView.setWebContentsDebuggingEnabled(true)
                }
                WebView(contexte).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                    )
                    settings.javaScriptEnabled = true
                    // The page is self-contained, so it needs no loads from the network, files or
                    // content providers.
                    settings.blockNetworkLoads = true
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    setBackgroundColor(0xFFFFFFFF.toInt())
                    // Exposes the bridge to the page's script as the global Android object.
                    addJavascriptInterface(
                        AvatarInterface(prefs, cle, principal, dossier, onValider, onFermer),
                        "Android",
                    )
                    webChromeClient = AvatarChromeClient()
                    // createur.js est inséré dans la page ; « </script » y est échappé
                    // pour ne pas fermer la balise trop tôt.
                    val page = runCatching {
                        // A failure reading either asset falls back to a short error page instead
                        // of crashing.
                        val index = contexte.assets.open("avatar/index.html")
                            .bufferedReader().use { it.readText() }
                        val code = contexte.assets.open("avatar/createur.js")
                            .bufferedReader().use { it.readText() }
                        // Only this exact tag string is replaced, so if index.html writes it
                        // differently the script is not inlined.
                        index.replace(
                            "<script src=\"createur.js\"></script>",
                            "<script>" + code.replace("</script", "<\\/script") + "</script>",
                        )
                    }.getOrDefault(
                        "<p style=\"font:16px sans-serif;padding:24px\">Créateur d'avatar introuvable.</p>",
                    )
                    // The HTML is passed as data with a fixed base URL, and nothing is fetched
                    // from that URL because network loads are blocked.
                    loadDataWithBaseURL("https://avatar.createur.example/", page, "text/html", "utf-8", null)
                }
            },
            onRelease = { it.destroy() },
        )
    }
}
