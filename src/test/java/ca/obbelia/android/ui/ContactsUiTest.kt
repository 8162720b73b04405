/*
 * Tests the contact actions of the conversation menu on a bare activity: renaming and restoring a
 * name, linking two conversations as one person and unlinking them, and refusing a proposed match.
 * It also checks naming by a phone contact found by number. Two conversations whose names differ
 * only by an accent are added to Depot.convs before each test and removed after, giving the menu a
 * near match to propose. The last test registers a provider under the contacts authority and
 * grants READ_CONTACTS so the contact is read when the menu is built.
 */
package ca.obbelia.android.ui

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import ca.obbelia.android.Contacts
import ca.obbelia.android.Conv
import ca.obbelia.android.Depot
import ca.obbelia.android.Marques
import ca.obbelia.android.Personne
import ca.obbelia.android.nomAffiche
import ca.obbelia.android.principaleDe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactsUiTest {
    private val lea = conv("p:lea", "Léa Martin")
    private val lea2 = conv("p:lea2", "Lea Martin")

    /**
     * Every field except id and name is fixed. The number is set through copy where a test needs
     * one.
     */
    private fun conv(id: String, nom: String) =
        Conv(id, nom, "salut", false, 1000L, false, false, "#336699", emptyList(), false, false, false, "")

    // The conversation menu of the list, as a long press opens it.
    private fun menu(c: Conv): ComponentActivity {
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        Marques.charger(a)
        Apparence.charger(a)
        Contacts.charger(a)
        a.setContent { MenuConv(c, {}, {}) }
        a.ecran()
        return a
    }

    @Before fun avant() { Depot.convs.addAll(listOf(lea, lea2)) }
    @After fun apres() { Depot.convs.removeAll(listOf(lea, lea2)) }

    @Test
    fun renommerPuisRetablir() {
        val a = menu(lea)
        a.toucher("Changer le nom et la photo")
        // The name field is found by its current text, Léa Martin.
        a.ecrire("Léa Martin", "Mamie")
        a.toucher("Enregistrer")
        assertEquals("Mamie", nomAffiche(lea))

        // Composed again so the menu opens fresh, as on a new long press.
        a.setContent { MenuConv(lea, {}, {}) }
        a.ecran()
        a.toucher("Changer le nom et la photo")
        a.toucher("Rétablir")
        assertEquals("Léa Martin", nomAffiche(lea))
        // Rétablir removes the custom entry rather than storing the original name.
        assertTrue(Marques.contactsPerso.isEmpty())
    }

    @Test
    fun lierPuisDelier() {
        val a = menu(lea)
        a.toucher("Même personne sur")
        assertNotNull(a.noeud("Snapchat · Nom très proche"))
        a.toucher("Oui")
        // The linked person keeps the conversation the menu was opened on as its principal, with
        // both ids in that order.
        assertEquals(listOf(Personne("p:lea", listOf("p:lea", "p:lea2"))), Marques.personnes)
        assertEquals(lea, principaleDe(lea2))

        a.toucher("Délier")
        assertTrue(Marques.personnes.isEmpty())
    }

    @Test
    fun unePaireRefuseeNEstPlusProposee() {
        val a = menu(lea)
        a.toucher("Même personne sur")
        a.toucher("Pas la même personne")
        // The refusal is stored as a single pair, with the menu's conversation first.
        assertEquals(listOf("p:lea" to "p:lea2"), Marques.personnesRefus)
        assertNotNull(a.noeud("Aucune autre conversation trouvée pour cette personne."))
        // Nor from the other side.
        assertTrue(memePersonne(lea2).isEmpty())
    }

    /** The phone's contacts: one contact, found by its number as PhoneLookup finds it. */
    class Carnet : ContentProvider() {
        override fun onCreate() = true
        override fun query(u: Uri, cols: Array<String>?, sel: String?, args: Array<String>?, tri: String?) =
            if (u.lastPathSegment != "5145550100") null
            else MatrixCursor(cols).apply { addRow(cols!!.map { if (it == ContactsContract.PhoneLookup._ID) 1 else "Robert Tremblay" }) }
        override fun getType(u: Uri): String? = null
        override fun insert(u: Uri, v: ContentValues?): Uri? = null
        /**
         * Writes are unsupported: nothing is inserted, deleted or updated.
         */
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun leNomDuContactDuTelephoneSertDesLeDemarrage() {
        // Registered under the contacts authority, so contact lookups during the test reach
        // Carnet.
        Robolectric.buildContentProvider(Carnet::class.java).create(ContactsContract.AUTHORITY)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        // Bob's conversation carries the number. Robert's has the name Carnet returns for it, so
        // the menu can propose Robert's conversation for Bob.
        val bob = conv("p:bob", "Bob").copy(number = "5145550100")
        val robert = conv("p:robert", "Robert Tremblay")
        Depot.convs.addAll(listOf(bob, robert))
        try {
            // No new-message sheet was opened: the contact read at start names the other conversation.
            val a = menu(bob)
            a.toucher("Même personne sur")
            assertNotNull(a.noeud("Snapchat · Nom d'un contact du téléphone qui a ce numéro"))
        } finally {
            // Removed so later tests see only the two conversations avant() adds.
            Depot.convs.removeAll(listOf(bob, robert))
        }
    }
}
