// Stand-in for androidx.core.app.RemoteInput (getResultsFromIntent only): hands on to android.app.RemoteInput.
package androidx.core.app

import android.content.Intent
import android.os.Bundle

object RemoteInput {
    /** Les réponses tapées dans une notification, par clé. */
    @JvmStatic
    fun getResultsFromIntent(intent: Intent): Bundle? = android.app.RemoteInput.getResultsFromIntent(intent)
}
