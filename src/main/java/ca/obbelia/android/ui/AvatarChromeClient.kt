/*
 * Sends each console message from the avatar page to logcat with its level and line, and marks it
 * handled.
 */
package ca.obbelia.android.ui

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

class AvatarChromeClient : WebChromeClient() {
    override fun onConsoleMessage(m: ConsoleMessage): Boolean {
        Log.d("obbelia", "avatar : ${m.messageLevel()} ${m.message()} (ligne ${m.lineNumber()})")
        return true
    }
}
