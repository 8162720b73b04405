package ca.obbelia.android.ui

/**
 * Ignores its argument and returns null for every item.
 */
val ItemsNullKey: (item: Any?) -> Any? = { _ -> null }
