package ca.obbelia.android

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import ca.obbelia.android.ui.Apparence
import ca.obbelia.android.ui.App
import ca.obbelia.android.ui.AvecRetour
import ca.obbelia.android.ui.EcranPrive

/** L'entrée de l'app : charge les réglages gardés, lance le pont et montre App. */
open class MainActivity : ComponentActivity(), AvecRetour {
    /** Vrai pour l'entrée de la liste privée ([ActivitePrivee]). */
    protected open val privee = false
    override var gererRetour: (() -> Boolean)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Marques.charger(this)
        Apparence.charger(this)
        Langue.charger(this)
        Apercus.charger(this)
        RegroupementAuto.charger(this)
        Gestes.charger(this)
        Prive.charger(this)
        Contacts.charger(this)
        MiseAJour.verifier(this, manuel = false)
        demanderNotifications()
        ouvrirDe(intent)
        // Starts the foreground service, which starts Depot.
        PontService.lancer(this)
        setContent { if (privee) EcranPrive(this) else App(this) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        ouvrirDe(intent)
    }

    /** Android 13 and later show message notifications only once allowed: the first start asks once. */
    private fun demanderNotifications() {
        val prefs = getSharedPreferences("notifications", MODE_PRIVATE)
        if (Build.VERSION.SDK_INT < 33 || prefs.getBoolean("demande", false) ||
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
        prefs.edit().putBoolean("demande", true).apply()
        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 12)
    }

    /** A notification or a shortcut names the conversation to open in its "conv" extra. */
    private fun ouvrirDe(intent: Intent?) {
        intent?.getStringExtra("conv")?.let { Depot.aOuvrir = it }
    }

    // Depot marks what arrives in the open conversation as read only while the app is in front.
    override fun onResume() {
        super.onResume()
        Depot.visible = true
    }

    override fun onPause() {
        Depot.visible = false
        super.onPause()
    }

    // Keeps the unlocked private list open while it is in use.
    override fun onUserInteraction() {
        super.onUserInteraction()
        Prive.toucher()
    }

    // The system back goes to App first; the activity closes when App has nothing to go back from.
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (gererRetour?.invoke() != true) super.onBackPressed()
    }
}
