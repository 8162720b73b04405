// Stand-in for the Android-only DialogProperties(usePlatformDefaultWidth, decorFitsSystemWindows) of Android Compose.
package androidx.compose.ui.window

/** Les propriétés de dialogue ; les fenêtres système n'existent pas ici, [decorFitsSystemWindows] est ignoré. */
@Suppress("UNUSED_PARAMETER")
fun DialogProperties(usePlatformDefaultWidth: Boolean, decorFitsSystemWindows: Boolean) =
    DialogProperties(usePlatformDefaultWidth = usePlatformDefaultWidth)
