package ca.obbelia.android

import androidx.car.app.Screen
import androidx.car.app.Session
import android.content.Intent

/**
 * SESSION Android Auto — point d'entrée pour la voiture.
 */
class SessionVoiture : Session() {

    override fun onCreateScreen(intent: Intent): Screen {
        // Démarre le moteur (réutilise le Depot du téléphone) s'il ne l'est pas.
        if (!Depot.demarre) {
            // A failure to start the bridge is swallowed, so the car still gets its home screen.
            try {
                PontService.lancer(carContext)
            } catch (e: Exception) {
                // Ignoré silencieusement
            }
        }

        return EcranAccueil(carContext)
    }
}
