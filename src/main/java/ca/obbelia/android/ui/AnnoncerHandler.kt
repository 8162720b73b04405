/*
 * Packs a coroutine scope and snackbar host into a callback that forwards each message and
 * optional sourdine action to listeAnnoncer.
 */
package ca.obbelia.android.ui

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.CoroutineScope

internal class AnnoncerHandler(
    private val portee: CoroutineScope,
    private val barreMessages: SnackbarHostState,
) : (String, (() -> Unit)?) -> Unit {
    override fun invoke(message: String, sourdine: (() -> Unit)?) =
        listeAnnoncer(portee, barreMessages, message, sourdine)
}
