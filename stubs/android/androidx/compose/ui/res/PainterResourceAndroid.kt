// Stand-in for androidx.compose.ui.res.painterResource(Int) (Android Compose): decodes the drawable's file from the app's resources.
package androidx.compose.ui.res

import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalContext
import org.jetbrains.skia.Image

/** L'image du drawable [id] (fichier PNG des ressources). */
@Composable
fun painterResource(@DrawableRes id: Int): Painter {
    val ctx = LocalContext.current
    return remember(ctx, id) {
        val octets = ctx.resources.openRawResource(id).use { it.readBytes() }
        BitmapPainter(Image.makeFromEncoded(octets).toComposeImageBitmap())
    }
}
