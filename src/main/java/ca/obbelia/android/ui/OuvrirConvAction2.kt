package ca.obbelia.android.ui

import ca.obbelia.android.Conv

internal class OuvrirConvAction2(
    private val ouvrir: (String) -> Unit,
    private val conv: Conv,
) : () -> Unit {
    /**
     * Passes only conv.id to ouvrir, the same as OuvrirConvAction.
     */
    override fun invoke() = ouvrir(conv.id)
}
