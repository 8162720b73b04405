/*
 * Checks the automatic grouping of inbox conversations. RegroupementAuto sorts each Conv into a
 * group or none, and dernierCode pulls the digits out of a code message. repartir turns the
 * conversations into inbox rows, and a correction stored through Marques overrides the grouping
 * afterwards.
 */
package ca.obbelia.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RegroupementTest {
    /**
     * Only the id, name, preview and time vary. The other positional fields are the same for every
     * conversation.
     */
    private fun conv(id: String, nom: String, apercu: String, temps: Long) =
        Conv(id, nom, apercu, false, temps, true, false, "#336699", emptyList(), false, false, false, "")

    @Test
    fun codePromoEtMessageOrdinaire() {
        Marques.charger(RuntimeEnvironment.getApplication())
        val maintenant = System.currentTimeMillis()
        val code = conv("p:code", "Team Snapchat", "Ton code Snapchat : 482 913", maintenant - 60_000)
        val promo = conv("p:promo", "BOUTIQUE", "Soldes : 30 % de rabais ce week-end", maintenant - 1_000)
        val ami = conv("p:ami", "Léa Tremblay", "On se voit au chalet vendredi ?", maintenant)

        assertEquals(GroupeAuto.CODES, RegroupementAuto.groupe(code))
        assertEquals(GroupeAuto.PROMOS, RegroupementAuto.groupe(promo))
        assertNull(RegroupementAuto.groupe(ami))
        // The digits come back without the space shown in the preview: 482 913 becomes 482913.
        assertEquals("482913", dernierCode(listOf(code))?.second)

        // A fresh code keeps its row on top of the inbox, above newer conversations.
        val lignes = repartir(listOf(ami, promo, code), 0, maintenant) { RegroupementAuto.groupe(it) }
        // The times are one minute, one second and zero ago. The code row still leads, and the
        // promo, though newer than the code, sits in its own row below the newest conversation.
        assertEquals(
            listOf(
                LigneBoite.Rangee(GroupeAuto.CODES, listOf(code)),
                LigneBoite.Conversation(ami),
                LigneBoite.Rangee(GroupeAuto.PROMOS, listOf(promo)),
            ),
            lignes,
        )

        // « Ce n'est pas une promo » takes it out of the row.
        Marques.corrigerGroupe(promo.id, "pas_promos")
        assertNull(RegroupementAuto.groupe(promo))
    }
}
