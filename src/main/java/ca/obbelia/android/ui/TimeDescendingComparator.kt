/*
 * Orders conversations newest first by swapping the arguments passed to compareValues on time.
 */
package ca.obbelia.android.ui

import ca.obbelia.android.Conv

import java.util.Comparator

class TimeDescendingComparator : Comparator<Conv> {
    override fun compare(a: Conv, b: Conv) = compareValues(b.time, a.time)
}
