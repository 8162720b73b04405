package ca.obbelia.android.ui

// Type de contenu par défaut des items de NouveauMessage : toujours null.
@Suppress("UNUSED_PARAMETER")
internal object NouveauMessageNullKey : (Any?) -> Nothing? {
    /**
     * Returns null for every argument, so no item gets its own key.
     */
    override fun invoke(i: Any?) = null
}
