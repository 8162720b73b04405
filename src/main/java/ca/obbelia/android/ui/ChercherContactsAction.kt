/*
 * Suspending action that starts a Depot contact search.
 */
package ca.obbelia.android.ui

import androidx.compose.runtime.MutableState

import ca.obbelia.android.Depot

import kotlinx.coroutines.CoroutineScope

internal class ChercherContactsAction(
    private val f: String,
    private val filtreState: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Depot.chercherContacts(
            if (f.length >= 2) filtreState.value.trim() else ""
        )
    }
}
