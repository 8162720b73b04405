package ca.obbelia.android

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MarquesTest {
    private fun conv(id: String, nom: String) =
        Conv(id, nom, "salut", false, 1000L, false, false, "#336699", emptyList(), false, false, false, "")

    @Test
    fun recuFusionneAvecLeServeurEtRenvoieLeReste() {
        Marques.charger(RuntimeEnvironment.getApplication())
        val envoyes = mutableListOf<JSONObject>()
        Marques.brancher("empreinte", { envoyes += it; true })
        // A local change made before the server answered.
        Marques.basculerFavori("p:local")
        val serveur = JSONObject().put("version", 3)
            .put("favoris", JSONArray().put("p:ami"))
            .put("personnes", JSONArray().put(JSONObject().put("principal", "p:a").put("convs", JSONArray().put("p:a").put("p:b"))))
        Marques.recu(serveur)

        assertEquals(listOf("p:ami", "p:local"), Marques.favoris.toList())
        assertEquals(listOf(Personne("p:a", listOf("p:a", "p:b"))), Marques.personnes)
        // The union goes back to the server, on its version.
        val m = envoyes.single().getJSONObject("marques")
        assertEquals(3L, m.getLong("version"))
        assertEquals(listOf("p:ami", "p:local"), chaines(m.getJSONArray("favoris")))

        // Once the server acknowledges that write, nothing is left to send.
        Marques.recu(JSONObject(m.toString()).put("version", 4))
        assertEquals(1, envoyes.size)
        assertTrue(Marques.estFavori("p:local"))
    }

    @Test
    fun spamMarqueRendMuetEtSeRetire() {
        Marques.charger(RuntimeEnvironment.getApplication())
        val c = conv("p:pub", "Pub")
        Depot.convs.add(c)
        try {
            Spam.marquer(c)
            assertEquals(listOf(c), Spam.liste)
            assertTrue(Marques.enSourdine(c.id))
            assertFalse(Depot.boite.contains(c))
            // Snapchat can't delete from Obbelia: emptying the spam leaves it there.
            assertEquals(emptyList<Conv>() to listOf(c), aViderSpam(Spam.liste))
            Spam.vider()
            assertEquals(listOf(c), Spam.liste)

            Marques.pasSpam(c.id)
            assertTrue(Spam.liste.isEmpty())
            assertFalse(Marques.enSourdine(c.id))
            assertTrue(Depot.boite.contains(c))
        } finally {
            Depot.convs.remove(c)
        }
    }
}
