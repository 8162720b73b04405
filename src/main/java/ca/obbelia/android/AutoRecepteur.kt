package ca.obbelia.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.app.RemoteInput

/**
 * Le récepteur des actions « Lu » et « Répondre » de la notification automobile. Il lance
 * le service de fond au besoin et joue l'action quand le dépôt est prêt ([quandPret]).
 */
class AutoRecepteur : BroadcastReceiver() {

    companion object {
        /**
         * Jouer [action] quand le dépôt est démarré et le service de la conversation prêt,
         * en sondant au fil principal toutes les 500 ms, pendant au plus 30 s.
         */
        fun quandPret(ctx: Context, conv: String, action: () -> Unit) {
            val main = Handler(Looper.getMainLooper())
            if (!Depot.demarre) PontService.lancer(ctx)
            val service = Service.de(conv)
            // After 30 s, about 60 tries at 500 ms, the action is dropped without notice.
            val butoir = System.currentTimeMillis() + 30_000
            fun essayer() {
                if (Depot.demarre && Depot.pret(service)) action()
                else if (System.currentTimeMillis() < butoir) main.postDelayed({ essayer() }, 500)
            }
            // The first check is posted rather than called, so the action always runs from the
            // main looper.
            main.post(::essayer)
        }
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        val conv = intent.getStringExtra("conv") ?: return
        when (intent.action) {
            "ca.obbelia.LU" -> {
                quandPret(ctx, conv) { Depot.marquerLu(conv) }
                // The notification is removed right away, without waiting for the mark-as-read to
                // run.
                NotifAuto.retirer(ctx, conv)
            }
            "ca.obbelia.REPONDRE" -> {
                val reponse = RemoteInput.getResultsFromIntent(intent)
                    ?.getCharSequence("reponse")
                    ?.toString()?.trim()
                // A reply that is blank after trimming sends nothing, but the notification is
                // still updated, with null.
                if (!reponse.isNullOrEmpty()) {
                    quandPret(ctx, conv) {
                        Depot.envoyer(conv, reponse)
                        Depot.marquerLu(conv)
                    }
                    NotifAuto.ajouterReponse(ctx, conv, reponse)
                } else NotifAuto.ajouterReponse(ctx, conv, null)
            }
        }
    }
}
