package ca.obbelia.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log

/**
 * Le service de premier plan (« Obbelia en marche ») qui garde [Depot] en marche, ponts compris,
 * quand l'app n'est pas à l'écran ; il branche aussi les notifications des messages reçus.
 */
class PontService : Service() {

    companion object {
        private const val CANAL = "service"

        /** Démarre le service et le dépôt, et branche les notifications. */
        fun lancer(ctx: Context) {
            val app = ctx.applicationContext
            try {
                app.startForegroundService(Intent(app, PontService::class.java))
            } catch (e: Exception) {
                // Android may refuse a foreground start from the background: Depot still runs.
                Log.w("obbelia", "service de fond refusé", e)
            }
            brancher(app)
        }

        private fun brancher(app: Context) {
            Depot.notifier = { m, c -> NotifAuto.montrer(app, m, c) }
            Depot.demarrer(app)
        }
    }

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        nm?.createNotificationChannel(NotificationChannel(CANAL, t("Obbelia en marche"), NotificationManager.IMPORTANCE_MIN))
        val n = Notification.Builder(this, CANAL).setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(t("Obbelia en marche")).setOngoing(true)
            .setContentIntent(NotifAuto.ouvrir(this, null, 1)).build()
        try {
            startForeground(1, n)
        } catch (e: Exception) {
            Log.w("obbelia", "premier plan refusé", e)
        }
        // Also when the system restarts the service on its own.
        brancher(applicationContext)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null
}
