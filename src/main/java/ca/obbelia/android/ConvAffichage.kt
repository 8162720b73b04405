package ca.obbelia.android

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import java.io.File

/** La fiche perso de la conversation (par son id ou par sa personne), ou null. */
fun contactPerso(conv: Conv): ContactPerso? =
    ContactsPerso.de(Marques.contactsPerso, Marques.personnes, conv.id)?.second

/** Le nom affiché : le nom perso s'il y en a un, sinon celui de la conversation. */
fun nomAffiche(conv: Conv): String = contactPerso(conv)?.nom?.takeIf { it.isNotEmpty() } ?: conv.name

/** La conversation principale de la personne de [conv], si c'en est une autre et qu'on la connaît. */
fun principaleDe(conv: Conv): Conv? {
    val p = Marques.personnes.firstOrNull { conv.id in it.convs } ?: return null
    return p.principal.takeIf { it != conv.id }?.let(Depot::conv)
}

/** La photo perso de la conversation, en chemin local, ou null. */
fun photoPerso(conv: Conv): String? =
    contactPerso(conv)?.photo?.let(ContactsPerso::photoLocale)

// Archiving is Obbelia's own mark, except for a conversation the network itself archived: only
// its app can undo that when the service refuses "archive".
val Conv.peutArchiver: Boolean get() = !archived || service.accepte("archive")

/** Le service sait-il supprimer la conversation ? */
val Conv.peutSupprimer: Boolean get() = service.accepte("delete")

/** Pourquoi archiver ou supprimer est refusé (les deux raisons si besoin), ou null. */
val Conv.refusArchiverSupprimer: String?
    get() = listOfNotNull(
        if (peutArchiver) null else t("Archivée par le service : désarchive-la dans son app."),
        if (peutSupprimer) null else t("Supprimer : pas encore pour ce service."),
    ).joinToString(" ").ifEmpty { null }

/** Le texte de confirmation d'une suppression. */
val Conv.texteSuppression: String
    get() = if (Langue.anglais)
        "“${nomAffiche(this)}” will be deleted from ${service.titre}, on all your devices. This is permanent."
    else
        "« ${nomAffiche(this)} » sera supprimée de ${service.titre}, sur tous tes appareils. C'est définitif."

/** Les contacts du téléphone : leurs photos, lues sur l'appareil, jamais envoyées. */
object Contacts {
    /** Le contexte de l'app, gardé par [charger] au démarrage pour lire les contacts. */
    var appli: Context? = null
        private set
    // numéro (+ "+" pour la grande) → chemin de la photo copiée, ou null si aucune.
    private val photos = HashMap<String, String?>()

    fun charger(ctx: Context) { appli = ctx.applicationContext }

    /** La photo du contact qui a le numéro de la conversation, en chemin local ; null sans permission. */
    fun photoPour(conv: Conv, grande: Boolean): String? {
        val ctx = appli ?: return null
        if (conv.group || conv.number.isBlank()) return null
        if (ctx.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return null
        val cle = conv.number + if (grande) "+" else ""
        if (cle !in photos) photos[cle] = runCatching { lire(ctx, conv.number, grande) }.getOrNull()
        return photos[cle]
    }

    private fun lire(ctx: Context, numero: String, grande: Boolean): String? {
        val cr = ctx.contentResolver
        val recherche = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(numero))
        val id = cr.query(recherche, arrayOf(ContactsContract.PhoneLookup._ID), null, null, null)
            ?.use { if (it.moveToFirst()) it.getLong(0) else null } ?: return null
        val contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id)
        val entree = ContactsContract.Contacts.openContactPhotoInputStream(cr, contact, grande) ?: return null
        // Copied to a file so the photo is read like every other avatar, by its path.
        val f = File(ctx.cacheDir, "contacts/$id${if (grande) "-g" else ""}.jpg")
        f.parentFile?.mkdirs()
        entree.use { e -> f.outputStream().use { e.copyTo(it) } }
        return f.path
    }
}
