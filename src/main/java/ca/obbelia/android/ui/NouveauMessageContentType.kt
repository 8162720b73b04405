package ca.obbelia.android.ui

// Type de contenu d'un item de la liste à partir de son indice.
@Suppress("FunctionName")
internal fun NouveauMessageContentType(
    cat: (Any?) -> Any?,
    items: List<Any>,
): (Int) -> Any? = { i ->
    cat(items[i])
}
