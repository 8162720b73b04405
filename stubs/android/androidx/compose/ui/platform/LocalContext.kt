// Stand-in for androidx.compose.ui.platform.LocalContext (Android Compose): the Context of the hosting activity.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

/** Le Context de l'activité qui montre le contenu (fourni par setContent). */
val LocalContext = staticCompositionLocalOf<Context> { error("LocalContext absent : le contenu doit venir de setContent") }
