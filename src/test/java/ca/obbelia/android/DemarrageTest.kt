package ca.obbelia.android

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DemarrageTest {
    @Test
    fun leLanceurMontreLeJumelageEtLanceLePont() {
        // A new phone: nothing left running by the tests before.
        Depot.arreter()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.ecran()
        assertNotNull(a.noeud(t("Serveur Obbelia")))
        val service = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(PontService::class.java.name, service.component?.className)
        // Message notifications need the user's leave: the first start asks for it.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        // Nothing to go back from on the first screen: the system back closes the app.
        @Suppress("DEPRECATION") a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun lEntreePriveeSansCodeRenvoieAObbelia() {
        val a = Robolectric.buildActivity(ActivitePrivee::class.java).setup().get()
        a.ecran()
        assertNotNull(a.noeud(t("La Liste privée n'est pas activée.")))
        a.toucher(t("Retour à Obbelia"))
        assertTrue(a.isFinishing)
    }
}
