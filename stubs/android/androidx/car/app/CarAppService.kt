// Stand-in for Android Auto's androidx.car.app.CarAppService (the Car App Library is a host program, not served here).
package androidx.car.app

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** The service the car host binds to; it makes the sessions. */
abstract class CarAppService : Service() {
    abstract fun onCreateSession(): Session

    override fun onBind(intent: Intent?): IBinder? = null
}
