package ca.obbelia.android.ui

// Type de contenu par défaut des items de NouveauMessage : toujours null.
@Suppress("UNUSED_PARAMETER")
internal object NouveauMessageNullContentType : (Any?) -> Nothing? {
    /**
     * Returns null for any argument, so every item reports the same content type.
     */
    override fun invoke(i: Any?) = null
}
