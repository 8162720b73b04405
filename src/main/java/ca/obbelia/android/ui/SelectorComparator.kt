/*
 * Compares items by a selector's value, and compareValues puts null before any non-null value.
 */
package ca.obbelia.android.ui

import java.util.Comparator

class SelectorComparator<T>(private val selector: (T) -> Comparable<*>?) : Comparator<T> {
    override fun compare(a: T, b: T) = compareValues(selector(a), selector(b))
}
