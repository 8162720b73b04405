// Stand-in for androidx.activity.result.PickVisualMediaRequest.
package androidx.activity.result

import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia

/** Ce que le sélecteur de médias doit proposer. */
class PickVisualMediaRequest(val mediaType: PickVisualMedia.VisualMediaType)
