package ca.obbelia.android.ui

// Clé d'un item de la seconde liste à partir de son indice.
@Suppress("FunctionName")
internal fun NouveauMessageKey2(
    key: (Any?) -> Any,
    items: List<Any>,
): (Any?) -> Any = { i ->
    val idx = (i as Number).toInt()
    key(items[idx])
}
