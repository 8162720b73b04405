/*
 * Runs the in-app updater against a local update source that is started fresh before each test.
 * Setup makes the package manager report a fixed certificate as the app's signature and starts the
 * source, which advertises a newer build and that certificate's SHA-256 as the expected signer. It
 * then stores the source's address in the preferences the updater reads. Each test starts a check,
 * spins the main looper until the updater's state moves on, and asserts on the state, the cached
 * APK, installer sessions or the Compose screens. The source is stopped after every test.
 */
package ca.obbelia.android

import android.content.pm.Signature
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import ca.obbelia.android.ui.AProposMiseAJour
import ca.obbelia.android.ui.CarteMiseAJour
import ca.obbelia.misesajour.SourceMisesAJour
import ca.obbelia.misesajour.hexSha256
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Les mises à jour, contre la source des mises à jour servie sur cette machine (installée : 0.1, code 1). */
@RunWith(RobolectricTestRunner::class)
class MiseAJourTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * The same bytes are reported as the installed signature and hashed into the digest the source
     * advertises, so the two agree.
     */
    private val certificat = byteArrayOf(1, 2, 3, 4)
    private lateinit var source: SourceMisesAJour

    @Before
    fun avant() {
        // The installed app is signed by this certificate, as the package manager reports it.
        shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName).signatures = arrayOf(Signature(certificat))
        // The value demarrer() returns is the one tests later change and stop in apres().
        source = SourceMisesAJour(2, "0.2", "Obbelia 0.2".toByteArray(), hexSha256(certificat)).demarrer()
        // commit() writes synchronously, so the address is stored before any check reads it.
        ctx.getSharedPreferences("mise_a_jour", 0).edit().putString(MiseAJour.CLE_ADRESSE, source.adresse).commit()
        // Run before each test so installation state left in MiseAJour by an earlier test does not
        // carry over.
        MiseAJour.annulerInstallation()
    }

    @After
    fun apres() = source.arreter()

    /**
     * Polls for up to 10 s, sleeping 20 ms and draining the main looper each turn so posted
     * callbacks run; the final assertTrue fails the test if the condition never held.
     */
    private fun attendre(fini: () -> Boolean) {
        val fin = System.currentTimeMillis() + 10_000
        while (!fini() && System.currentTimeMillis() < fin) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(fini())
    }

    private fun verifier() {
        MiseAJour.verifier(ctx, manuel = true)
        // Recherche is the in-progress state, so any other state means the check ended, whatever
        // its outcome.
        attendre { MiseAJour.etat != MiseAJour.Etat.Recherche }
    }

    @Test
    fun uneVersionPlusRecenteEstAnnonceeTelechargeeEtConfieeAAndroid() {
        verifier()
        assertEquals("0.2", MiseAJour.disponible?.versionName)
        assertTrue(MiseAJour.carteVisible)
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        MiseAJour.mettreAJour(ctx)
        val installateur = ctx.packageManager.packageInstaller
        // Both are needed: the Installation state and an open PackageInstaller session show the
        // APK was handed to the system installer.
        attendre { MiseAJour.etat == MiseAJour.Etat.Installation && installateur.allSessions.isNotEmpty() }
        // The cached APK must hold exactly the bytes the source served.
        assertArrayEquals(source.fichier, File(ctx.cacheDir, "mise-a-jour/obbelia.apk").readBytes())
    }

    @Test
    fun unFichierDontLeSha256DiffereFinitEnErreur() {
        // The advertised digest is replaced before the check, so an update is found but the test
        // expects the download to be rejected.
        source.sha256 = "0".repeat(64)
        verifier()
        MiseAJour.mettreAJour(ctx)
        attendre { MiseAJour.etat is MiseAJour.Etat.Erreur }
        assertEquals(
            t("Le fichier téléchargé ne correspond pas à son empreinte SHA-256. Rien n'a été installé."),
            (MiseAJour.etat as MiseAJour.Etat.Erreur).message,
        )
        // No session means nothing reached the package installer after the rejection.
        assertTrue(ctx.packageManager.packageInstaller.allSessions.isEmpty())
    }

    @Test
    fun plusTardCacheLaCarte() {
        verifier()
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        a.setContent { CarteMiseAJour() }
        a.ecran()
        assertNotNull(a.noeud(t("Obbelia %s est disponible").replace("%s", "0.2")))
        a.toucher(t("Plus tard"))
        assertFalse(MiseAJour.carteVisible)
        assertNull(a.noeud(t("Plus tard")))
    }

    @Test
    fun sansVersionPlusRecenteObbeliaEstAJour() {
        // Lowering the served version code to the installed one leaves nothing newer to offer.
        source.versionCode = 1
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        a.setContent { AProposMiseAJour() }
        a.ecran()
        // The check is started from the About screen's button rather than by calling the updater
        // directly.
        a.toucher(t("Chercher une mise à jour"))
        attendre { MiseAJour.etat != MiseAJour.Etat.Recherche }
        // Redrawn after the check so the result text is on screen for noeud.
        a.ecran()
        assertNotNull(a.noeud(t("Obbelia est à jour.")))
        assertNull(MiseAJour.disponible)
    }
}
