// Stand-in for androidx.activity.result.contract.ActivityResultContract / ActivityResultContracts (PickVisualMedia, TakePicture, CaptureVideo).
package androidx.activity.result.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.PickVisualMediaRequest

/** Une activité lancée pour un résultat : l'Intent à lancer et la lecture de sa réponse. */
abstract class ActivityResultContract<I, O> {
    abstract fun createIntent(context: Context, input: I): Intent
    abstract fun parseResult(resultCode: Int, intent: Intent?): O
}

class ActivityResultContracts private constructor() {
    /** Choisir une image : ACTION_PICK, l'Uri choisie revient par onActivityResult. */
    class PickVisualMedia : ActivityResultContract<PickVisualMediaRequest, Uri?>() {
        sealed interface VisualMediaType
        object ImageOnly : VisualMediaType

        override fun createIntent(context: Context, input: PickVisualMediaRequest): Intent =
            Intent(Intent.ACTION_PICK).setType("image/*")

        override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
            intent?.data?.takeIf { resultCode == Activity.RESULT_OK }
    }

    /** Photographier ou filmer avec l'appareil photo, dans le fichier de l'Uri donnée ; vrai si c'est fait. */
    abstract class Capture(private val action: String) : ActivityResultContract<Uri, Boolean>() {
        override fun createIntent(context: Context, input: Uri): Intent = Intent(action).putExtra(MediaStore.EXTRA_OUTPUT, input)

        override fun parseResult(resultCode: Int, intent: Intent?): Boolean = resultCode == Activity.RESULT_OK
    }

    class TakePicture : Capture(MediaStore.ACTION_IMAGE_CAPTURE)

    class CaptureVideo : Capture(MediaStore.ACTION_VIDEO_CAPTURE)
}
