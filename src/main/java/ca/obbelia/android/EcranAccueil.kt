package ca.obbelia.android

import android.os.Handler
import android.os.Looper
import androidx.car.app.CarAppService
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.Session
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import java.lang.ref.WeakReference

/** Le service qu'Android Auto lance (manifeste, `@xml/automotive_app_desc`). */
class ServiceVoiture : CarAppService() {
    override fun onCreateSession(): Session = SessionVoiture()
}

/** L'accueil de la voiture : les conversations récentes de la Boîte, les non lues marquées. */
class EcranAccueil(ctx: CarContext) : Screen(ctx) {

    companion object {
        private var courant: WeakReference<EcranAccueil>? = null
        private var prevu = false

        /** Les listes ont changé : l'écran affiché se redessine, au plus une fois par seconde. */
        fun changement() {
            if (courant?.get() == null || prevu) return
            prevu = true
            Handler(Looper.getMainLooper()).postDelayed({ prevu = false; courant?.get()?.invalidate() }, 1000)
        }
    }

    init {
        courant = WeakReference(this)
    }

    override fun onGetTemplate(): Template {
        val b = ListTemplate.Builder().setTitle("Obbelia")
        val convs = Depot.boite.filter { !RegroupementAuto.promo(it) }.take(6)
        if (convs.isEmpty() && !Depot.demarre) return b.setLoading(true).build()
        val l = ItemList.Builder().setNoItemsMessage(t("Aucune conversation"))
        for (c in convs) {
            val apercu = traduirePont(c.preview)
            val texte = if (c.unread) "● " + t("Non lu") + (if (apercu.isEmpty()) "" else " · $apercu") else apercu
            val r = Row.Builder().setTitle(nomAffiche(c).ifEmpty { c.service.court })
            if (texte.isNotEmpty()) r.addText(texte)
            l.addItem(r.build())
        }
        return b.setSingleList(l.build()).build()
    }
}
