/*
 * Action that stores a row's group as the open group.
 */
package ca.obbelia.android.ui

import androidx.compose.runtime.MutableState

import ca.obbelia.android.GroupeAuto
import ca.obbelia.android.LigneBoite

internal class GroupeOuvrirAction(
    private val boite: LigneBoite,
    private val groupeOuvertState: MutableState<GroupeAuto?>,
) : () -> Unit {
    override fun invoke() {
        // The cast throws if boite is not a Rangee.
        groupeOuvertState.value = (boite as LigneBoite.Rangee).groupe
    }
}
