package ca.obbelia.android.ui

// Clé d'un item de la liste à partir de son indice.
@Suppress("FunctionName")
internal fun NouveauMessageKey(
    key: (Any?) -> Any,
    items: List<Any>,
): (Int) -> Any = { i ->
    key(items[i])
}
