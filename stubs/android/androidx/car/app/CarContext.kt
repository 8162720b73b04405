// Stand-in for Android Auto's androidx.car.app.CarContext (the Car App Library is a host program, not served here).
package androidx.car.app

import android.content.Context
import android.content.ContextWrapper

/** The context the car host gives to a session and its screens. */
class CarContext(base: Context) : ContextWrapper(base)
