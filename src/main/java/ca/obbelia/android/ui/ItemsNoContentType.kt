/*
 * Content-type function that ignores its item and always returns null.
 */
package ca.obbelia.android.ui

val ItemsNoContentType: (item: Any?) -> Any? = { _ -> null }
