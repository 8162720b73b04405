// Stand-in for Android Auto's androidx.car.app.Session (the Car App Library is a host program, not served here).
package androidx.car.app

import android.content.Intent

/** One car session: the host sets [carContext], then asks for the first screen. */
abstract class Session {
    lateinit var carContext: CarContext

    abstract fun onCreateScreen(intent: Intent): Screen
}
