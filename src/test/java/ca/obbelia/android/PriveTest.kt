/*
 * Walks the private lock through its lifecycle: set a code, verify and unlock it, then fail five
 * times. Those failures start a wait that refuses even the right code and survives reloading from
 * preferences. Disabling then turns the lock off.
 */
package ca.obbelia.android

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PriveTest {
    @Test
    fun codeVerifieEtVerrouApresCinqEchecs() {
        val ctx = RuntimeEnvironment.getApplication()
        Prive.charger(ctx)
        Prive.poserCode(ctx, "482913")
        assertTrue(Prive.actif)
        // Only a salted hash is kept.
        assertFalse(ctx.getSharedPreferences("prive", 0).all.values.any { "482913" in it.toString() })

        assertTrue(Prive.verifier("482913"))
        Prive.deverrouiller()
        assertFalse(Prive.expiree())
        Prive.verrouiller()

        // Five wrong codes start the wait, and attente() must then fall within 1..30.
        repeat(5) { assertFalse(Prive.verifier("000000")) }
        assertTrue(Prive.attente() in 1L..30L)
        // During the wait even the right code is refused, and a restart keeps the wait.
        assertFalse(Prive.verifier("482913"))
        Prive.charger(ctx)
        assertTrue(Prive.attente() > 0L)

        Prive.desactiver(ctx)
        assertFalse(Prive.actif)
    }
}
