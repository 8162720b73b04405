/*
 * A single shared function that ignores its argument and always returns null as the content type.
 */
package ca.obbelia.android.ui

object ListeNoContentType : Function1<Any?, Any?> {
  override fun invoke(it: Any?): Any? = null
}
