/*
 * Action that clears the filter text and then asks Depot for a new conversation with the given
 * service and id.
 */
package ca.obbelia.android.ui

import androidx.compose.runtime.MutableState

import ca.obbelia.android.Depot
import ca.obbelia.android.Service

internal class NouvelleConversationAction(
    private val service: Service,
    private val id: String,
    private val filtreState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        filtreState.value = ""
        Depot.nouvelleConversation(service, id)
    }
}
