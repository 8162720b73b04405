/*
 * Prebound callback that passes the conversation's id to ouvrir.
 */
package ca.obbelia.android.ui

import ca.obbelia.android.Conv

internal class OuvrirConvAction(
    private val ouvrir: (String) -> Unit,
    private val conv: Conv,
) : () -> Unit {
    override fun invoke() = ouvrir(conv.id)
}
