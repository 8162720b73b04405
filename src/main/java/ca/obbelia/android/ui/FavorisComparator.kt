/*
 * Orders conversations by the index that Marques.favoris gives each id, looked up afresh on every
 * comparison.
 */
package ca.obbelia.android.ui

import ca.obbelia.android.Conv
import ca.obbelia.android.Marques

import java.util.Comparator

class FavorisComparator : Comparator<Conv> {
    override fun compare(a: Conv, b: Conv) =
        compareValues(Marques.favoris.indexOf(a.id), Marques.favoris.indexOf(b.id))
}
