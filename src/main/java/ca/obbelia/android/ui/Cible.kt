/*
 * Holds Compose-observable state for one target conversation, so any assignment to its fields
 * recomposes the composables that read them.
 */
package ca.obbelia.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** État observable d'une conv cible. */
private class Cible(val conv: String) {
    var lance by mutableStateOf(false)

    var copie by mutableStateOf(false)

    /**
     * Starts empty; assign a new list, since mutableStateOf observes only reassignment.
     */
    var tmps by mutableStateOf(emptyList<String>())
    var erreurConnexion by mutableStateOf<String?>(null)
    var erreurCopie by mutableStateOf<String?>(null)
}
