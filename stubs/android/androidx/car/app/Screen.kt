// Stand-in for Android Auto's androidx.car.app.Screen (the Car App Library is a host program, not served here).
package androidx.car.app

import androidx.car.app.model.Template

/** A car screen: the host shows the template it returns. */
abstract class Screen(val carContext: CarContext) {
    abstract fun onGetTemplate(): Template

    /** Asks the host for a fresh template; here the host simply calls onGetTemplate again. */
    fun invalidate() {}
}
