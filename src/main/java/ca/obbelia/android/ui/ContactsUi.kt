/*
 * Lets the user give one conversation a custom name and photo, and manages links between
 * conversations that belong to the same person. DialogueNomPhoto turns a picked image into a
 * square JPEG with carrePhoto, uploads it when Depot has a server, and stores the name and photo
 * through ContactsPerso and Marques. memePersonne suggests other conversations by matching
 * phone-number tails, near-identical normalised names, or phone-contact names. lierPersonne,
 * delierPersonne and refuserPersonne write links and refused pairs back through
 * Marques.changerPersonnes, and FeuilleMemePersonne shows all of this in one sheet. LigneContacts
 * and InviteContacts handle the READ_CONTACTS permission, using a stored flag to tell a first
 * request apart from a permanent refusal.
 */
package ca.obbelia.android.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.ContactsContract
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import ca.obbelia.android.Contacts
import ca.obbelia.android.ContactsPerso
import ca.obbelia.android.Conv
import ca.obbelia.android.Depot
import ca.obbelia.android.Marques
import ca.obbelia.android.contactPerso
import ca.obbelia.android.nomAffiche
import ca.obbelia.android.t
import java.io.File
import java.text.Normalizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** « Changer le nom et la photo » d'une conversation : nom et photo perso, ou « Rétablir ». */
@Composable
fun DialogueNomPhoto(c: Conv, fermer: () -> Unit) {
    // LocalAnnoncer provides the callback used below to report a failed upload.
    val ctx = LocalContext.current
    val annoncer = LocalAnnoncer.current
    val portee = rememberCoroutineScope()
    // The name field starts from the name currently shown, including any custom one. It is
    // remembered without a key, so it is not reset while the dialog stays open.
    var nom by remember { mutableStateOf(nomAffiche(c)) }
    var photo by remember { mutableStateOf<File?>(null) }
    var erreur by remember { mutableStateOf<String?>(null) }
    var occupe by remember { mutableStateOf(false) }
    // A cancelled pick gives a null uri, which leaves everything unchanged.
    val choisir = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) portee.launch {
            // Each pick writes to a new file named with the current millisecond time under
            // filesDir/perso.
            val f = File(ctx.filesDir, "perso/${System.currentTimeMillis()}.jpg")
            // Decoding runs on IO; both a false return and any exception count as an unreadable
            // image.
            val lue = withContext(Dispatchers.IO) { runCatching { carrePhoto(ctx, uri, f) }.getOrDefault(false) }
            erreur = if (lue) null else t("Image illisible")
            // The previous choice is replaced only on success, so a bad pick keeps whatever photo
            // was already chosen.
            if (lue) photo = f
        }
    }
    // The key for the custom entry is built from a one-element group holding only this
    // conversation's id.
    val groupe = listOf(c.id)
    fun enregistrer(chemin: String?) {
        // The key is computed from the stores' current contents at save time, not when the dialog
        // opened.
        val cle = ContactsPerso.cle(Marques.contactsPerso, Marques.personnes, groupe)
        // The network's own name is not stored, so a later rename on the network still shows.
        val n = nom.trim().takeIf { it != c.name } ?: ""
        // For example, typing " Alice " when the network's name is "Alice" stores an empty name,
        // while any other trimmed text is stored as typed.
        Marques.changerContactsPerso(ContactsPerso.poser(Marques.contactsPerso, cle, n, chemin))
        // The dialog closes right after the store is updated.
        fermer()
    }
    AlertDialog(
        onDismissRequest = fermer, containerColor = P.menu,
        title = { Text(t("Changer le nom et la photo"), color = P.texteFort) },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                val f = photo
                // A newly picked photo is previewed from its file; otherwise the conversation's
                // current avatar is shown.
                if (f != null) ImageFichier(f.path, Modifier.cadreAvatar(72.dp), 256)
                else Avatar(c, 72.dp, badge = false)
                TextButton(onClick = {
                    choisir.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }, enabled = !occupe) { Text(t("Changer la photo"), color = P.accent) }
                // The error line stays visible until a later pick succeeds.
                erreur?.let { Text(it, color = P.danger, fontSize = 13.sp) }
                OutlinedTextField(nom, { nom = it }, Modifier.fillMaxWidth(), label = { Text(t("Nom")) }, singleLine = true)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val f = photo
                if (f == null || !Depot.avecServeur) enregistrer(f?.path)
                else {
                    // occupe disables Change, Save and Restore during the upload, so a second save
                    // cannot start over it.
                    occupe = true
                    // The upload runs on IO; runCatching turns any failure into a failed Result
                    // instead of an exception.
                    portee.launch {
                        // The local file is kept when the upload fails: the picture still shows here.
                        val distant = withContext(Dispatchers.IO) { runCatching { Depot.televerserPhotoPerso(f) } }
                        // On failure the user is told, but the local path is still stored on the
                        // next line.
                        if (distant.isFailure) annoncer(t("La photo n'a pas pu être envoyée au serveur Obbelia"), null)
                        // A successful upload stores the value returned by the server; otherwise
                        // the local file path is stored.
                        enregistrer(distant.getOrNull() ?: f.path)
                    }
                }
            }, enabled = !occupe, shape = formeBouton) { Text(t("Enregistrer"), color = P.accent) }
        },
        dismissButton = {
            Row {
                // Restore appears only when the conversation already has a custom entry; it stores
                // the result of ContactsPerso.retablir and then closes.
                if (contactPerso(c) != null) TextButton(onClick = {
                    Marques.changerContactsPerso(ContactsPerso.retablir(Marques.contactsPerso, Marques.personnes, groupe))
                    fermer()
                }, enabled = !occupe, shape = formeBouton) { Text(t("Rétablir"), color = P.texteFort) }
                // Cancel stays enabled even while occupe is set.
                TextButton(onClick = fermer, shape = formeBouton) { Text(t("Annuler"), color = P.texteFort) }
            }
        },
    )
}

/** Décode l'image choisie, en garde le carré centré, réduit, en JPEG dans [dest]. */
private fun carrePhoto(ctx: Context, uri: Uri, dest: File): Boolean {
    // The uri is opened twice below, because the first read consumes the stream.
    val cr = ctx.contentResolver
    // The first pass reads only the image size, without allocating pixels.
    val bornes = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bornes) }
    // When the stream can't be opened or the header can't be decoded, the size stays non-positive
    // and the function returns false.
    if (bornes.outWidth <= 0 || bornes.outHeight <= 0) return false
    val opts = BitmapFactory.Options().apply {
        // The subsampling factor is derived from the short side, so the decoded bitmap is already
        // close to the wanted size.
        inSampleSize = ContactsPerso.echantillon(minOf(bornes.outWidth, bornes.outHeight))
    }
    // If the second open or decode fails, the function returns false.
    val b = cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) } ?: return false
    // x, y and cote are used as the crop origin and the side of a square taken from the decoded
    // bitmap.
    val (x, y, cote) = ContactsPerso.carreCentre(b.width, b.height)
    // The square is capped at 512 px: a 900 px square becomes 512, while a 300 px one stays 300.
    val s = minOf(cote, 512)
    val carre = Bitmap.createScaledBitmap(Bitmap.createBitmap(b, x, y, cote, cote), s, s, true)
    dest.parentFile?.mkdirs()
    // The result is compress's own success flag, for a JPEG at quality 90; the parent folder is
    // created first so the stream can open.
    return dest.outputStream().use { carre.compress(Bitmap.CompressFormat.JPEG, 90, it) }
}

/** Paire rangée comme dans le livret des refus. */
private fun paire(a: String, b: String) = if (a < b) a to b else b to a

/**
 * Only digits are kept, then the last nine. For example, "+1 234 567 8901" gives "345678901", so
 * different country-code spellings still match; fewer than seven digits, as in "12-34", gives
 * null.
 */
private fun numero(n: String) = n.filter(Char::isDigit).takeLast(9).takeIf { it.length >= 7 }

/**
 * NFD splits accented letters into a base letter plus a combining mark, and isLetterOrDigit drops
 * the marks, spaces and punctuation, so "Éloïse" becomes "eloise".
 */
private fun norme(s: String) =
    Normalizer.normalize(s, Normalizer.Form.NFD).lowercase().filter(Char::isLetterOrDigit)

/** Deux noms identiques une fois normalisés, ou à une lettre près (5 lettres au moins). */
private fun proches(a: String?, b: String?): Boolean {
    // A null on either side means no match.
    val x = norme(a ?: return false); val y = norme(b ?: return false)
    // Names shorter than three characters after normalising never match, even when identical.
    if (x.length < 3 || y.length < 3) return false
    if (x == y) return true
    // A one-letter difference counts only when both names have at least five characters and their
    // lengths differ by at most one.
    if (minOf(x.length, y.length) < 5 || kotlin.math.abs(x.length - y.length) > 1) return false
    // One edit apart: once the common prefix and suffix are gone, at most one letter remains on each side.
    val p = x.commonPrefixWith(y).length
    // The suffix is taken only from what follows the prefix, so the two parts never overlap.
    val s = x.substring(p).commonSuffixWith(y.substring(p)).length
    return x.length - p - s <= 1 && y.length - p - s <= 1
}

/**
 * This cache lives for the whole process and also holds "" for numbers with no contact, so a
 * contact added later is not seen until the process restarts.
 */
private val nomsTel = HashMap<String, String>()

/** Le nom du contact du téléphone qui a le numéro de [conv] ; null sans permission ou sans contact. */
fun nomContactTel(conv: Conv): String? {
    // Without the application context held by Contacts, no lookup is made.
    val ctx = Contacts.appli ?: return null
    // Group conversations and blank numbers are never looked up.
    if (conv.group || conv.number.isBlank()) return null
    // Permission is checked before the cache, so a revoked permission returns null even for
    // numbers already cached.
    if (ctx.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return null
    return nomsTel.getOrPut(conv.number) {
        // A failed query and a missing row both store "", which ifEmpty turns back into null for
        // the caller.
        runCatching {
            val u = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(conv.number))
            ctx.contentResolver.query(u, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull() ?: ""
    }.ifEmpty { null }
}

/**
 * Les autres conversations qui sont sans doute la même personne que [c], avec la raison ; ni
 * celles déjà liées, ni celles d'une autre personne quand [c] en a une, ni les paires refusées.
 */
fun memePersonne(c: Conv, convs: List<Conv> = Depot.convs + Depot.archives): List<Pair<Conv, String>> {
    // fiche is the first person record that contains c, or null when c is not linked to anyone.
    val personnes = Marques.personnes
    val fiche = personnes.firstOrNull { c.id in it.convs }
    val tel = nomContactTel(c)
    // distinctBy is needed because the default list joins current and archived conversations,
    // which may share ids. The filter drops c itself, groups and refused pairs. When c has a
    // person, it also drops every conversation already in any person; when c has none,
    // conversations linked elsewhere are still proposed.
    return convs.distinctBy { it.id }.filter { o ->
        o.id != c.id && !o.group && paire(c.id, o.id) !in Marques.personnesRefus &&
            personnes.none { o.id in it.convs && (fiche != null || c.id in it.convs) }
    }.mapNotNull { o ->
        val raison = when {
            // Both numbers need at least seven digits; when c's number is null, the let does not
            // run and the comparison is false.
            numero(c.number)?.let { it == numero(o.number) } == true -> "Même numéro"
            // The first matching reason wins, in this order: number, name, then phone-contact
            // name.
            proches(c.name, o.name) -> "Nom très proche"
            // The check runs both ways: c's phone-contact name against o's name, and o's
            // phone-contact name against c's name. Repeated lookups come from the cache.
            proches(tel, o.name) || proches(nomContactTel(o), c.name) -> "Nom d'un contact du téléphone qui a ce numéro"
            else -> null
        }
        // The reason is passed through t only once a candidate is kept.
        raison?.let { o to t(it) }
    }
}

/** Lie [autre] à la personne de [c] ; une paire refusée avant ne l'est plus. */
fun lierPersonne(c: Conv, autre: Conv) = Marques.changerPersonnes(
    ContactsPerso.relierFiche(Marques.personnes, listOf(c.id, autre.id), c.id),
    Marques.personnesRefus - paire(c.id, autre.id),
)

/** Sort [id] de sa personne ; une personne qui n'a plus qu'une conversation disparaît. */
fun delierPersonne(id: String) = Marques.changerPersonnes(
    Marques.personnes.map { p ->
        if (id !in p.convs) p else p.copy(principal = p.principal.takeIf { it != id } ?: "", convs = p.convs - id)
    },
    Marques.personnesRefus,
)

/** « Pas la même personne » : la paire va au livret des refus et n'est plus proposée. */
fun refuserPersonne(a: String, b: String) =
    Marques.changerPersonnes(Marques.personnes, Marques.personnesRefus + paire(a, b))

/** La feuille « Même personne sur » : les conversations liées, les propositions, le lien à la main. */
@Composable
fun FeuilleMemePersonne(c: Conv, fermer: () -> Unit) {
    // aLaMain switches the bottom of the sheet from the link prompt to the search field.
    var aLaMain by remember { mutableStateOf(false) }
    var cherche by remember { mutableStateOf("") }
    // The link data is read again on each recomposition, so changes made through Marques show at
    // once.
    val fiche = Marques.personnes.firstOrNull { c.id in it.convs }
    // c itself is used as given; other linked ids are looked up in Depot, and ids Depot doesn't
    // know are dropped.
    val liees = fiche?.convs.orEmpty().mapNotNull { if (it == c.id) c else Depot.conv(it) }
    // Suggestions are recomputed on each recomposition, with the default list of current and
    // archived conversations.
    val propositions = memePersonne(c)
    ModalBottomSheet(
        onDismissRequest = fermer, containerColor = P.menu,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        // The content scrolls because the linked, suggested and searched rows can together outgrow
        // the sheet.
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).navigationBarsPadding().padding(bottom = 12.dp)) {
            Text(t("Même personne sur"), Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                color = P.texteFort, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // Each linked conversation is labelled "Ici" for c itself and "Lié à la main" for the
            // others.
            for (l in liees) LigneConvPersonne(l, if (l.id == c.id) t("Ici") else t("Lié à la main")) {
                // Every linked row except the current principal can become principal; the update
                // replaces the record that equals fiche with a copy naming this id.
                if (l.id != fiche?.principal) Bouton(t("Utiliser ce nom et cette photo")) {
                    Marques.changerPersonnes(
                        Marques.personnes.map { if (it == fiche) it.copy(principal = l.id) else it }, Marques.personnesRefus,
                    )
                }
                // c itself cannot be unlinked from its own sheet.
                if (l.id != c.id) Bouton(t("Délier")) { delierPersonne(l.id) }
            }
            if (propositions.isNotEmpty()) Text(t("Est-ce la même personne ?"),
                Modifier.padding(horizontal = 20.dp, vertical = 8.dp), color = P.textePale, fontSize = 13.sp)
            // Answering either way changes what memePersonne returns, so the row disappears on the
            // next recomposition.
            for ((o, raison) in propositions) LigneConvPersonne(o, raison) {
                Bouton(t("Oui")) { lierPersonne(c, o) }
                Bouton(t("Pas la même personne")) { refuserPersonne(c.id, o.id) }
            }
            // The empty-state text appears only when there are no linked rows and no suggestions.
            if (liees.isEmpty() && propositions.isEmpty()) Text(t("Aucune autre conversation trouvée pour cette personne."),
                Modifier.padding(horizontal = 20.dp, vertical = 8.dp), color = P.textePale, fontSize = 14.sp)
            if (!aLaMain) Text(t("Lier une autre conversation…"),
                Modifier.fillMaxWidth().clickable { aLaMain = true }.padding(horizontal = 20.dp, vertical = 14.dp), color = P.accent)
            else {
                OutlinedTextField(cherche, { cherche = it }, Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                    label = { Text(t("Rechercher")) }, singleLine = true)
                // The manual search covers every non-group conversation that is not c and not
                // already linked, matching the trimmed query anywhere in the displayed name and
                // ignoring case; an empty query matches them all.
                val autres = (Depot.convs + Depot.archives).distinctBy { it.id }.filter { o ->
                    !o.group && o.id != c.id && liees.none { it.id == o.id } && nomAffiche(o).contains(cherche.trim(), true)
                }
                // At most 20 results are shown. Tapping one links it and closes the search; these
                // rows have no buttons.
                for (o in autres.take(20)) LigneConvPersonne(o, o.service.titre, { lierPersonne(c, o); aLaMain = false }) {}
            }
        }
    }
}

/**
 * The shared small accent text button for the sheet's rows.
 */
@Composable
private fun Bouton(texte: String, action: () -> Unit) =
    TextButton(onClick = action, shape = formeBouton) { Text(texte, color = P.accent, fontSize = 13.sp) }

/** Une conversation de la feuille : avatar, nom, détail, puis ses boutons. */
@Composable
private fun LigneConvPersonne(o: Conv, detail: String, clic: (() -> Unit)? = null, boutons: @Composable () -> Unit) {
    // Only rows given a clic are tappable, and the padding sits inside the tap area.
    Column(Modifier.fillMaxWidth().then(if (clic != null) Modifier.clickable(onClick = clic) else Modifier)
        .padding(horizontal = 20.dp, vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(o, 40.dp, propre = true)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(o.name, color = P.texteFort, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                Text("${o.service.titre} · $detail", color = P.textePale, fontSize = 13.sp, maxLines = 1)
            }
        }
        // The buttons are indented to sit beside the avatar.
        Row(Modifier.padding(start = 44.dp)) { boutons() }
    }
}

/**
 * Dans « Nouveau message » tant que les contacts ne sont pas permis : « Utiliser les photos de mes
 * contacts », qui ouvre l'invite « Accès aux contacts ».
 */
@Composable
fun LigneContacts() {
    val ctx = LocalContext.current
    Contacts.charger(ctx)
    fun permis() = ctx.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
    // The permission is read once when first composed and read again on every resume.
    var ok by remember { mutableStateOf(permis()) }
    var invite by remember { mutableStateOf(false) }
    // The system's permission window pauses the activity: its answer is read back on resume.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { ok = permis() }
    // Once contacts are allowed, this row draws nothing.
    if (ok) return
    Text(t("Utiliser les photos de mes contacts"),
        Modifier.fillMaxWidth().clickable { invite = true }.padding(horizontal = 16.dp, vertical = 10.dp), color = P.accent)
    // Closing the prompt reads the permission again, in addition to the check on resume.
    if (invite) InviteContacts { invite = false; ok = permis() }
}

/** L'invite « Accès aux contacts » ; après un refus définitif, elle mène aux Paramètres de l'app. */
@Composable
fun InviteContacts(fermer: () -> Unit) {
    // The cast requires this to be composed under an Activity, which is needed for the rationale
    // check and the permission request.
    val act = LocalContext.current as Activity
    val prefs = act.getSharedPreferences("contacts", Context.MODE_PRIVATE)
    // Android shows no more requests after a refusal with no rationale left to show.
    val refuse = prefs.getBoolean("demande", false) &&
        !act.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)
    // The title, the confirm label and the action all switch on refuse: Settings after a permanent
    // refusal, the system request otherwise.
    AlertDialog(
        onDismissRequest = fermer, containerColor = P.menu,
        title = if (refuse) ({ Text(t("Accès aux contacts refusé"), color = P.texteFort) })
        else ComposableSingletonsContactsUi.contactsAccessTitle,
        text = ComposableSingletonsContactsUi.contactsExplanation,
        confirmButton = {
            TextButton(onClick = {
                if (refuse) act.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", act.packageName, null)),
                ) else {
                    // The flag is stored before the first request, so that a later refusal with no
                    // rationale left can be told apart from a request never made.
                    prefs.edit().putBoolean("demande", true).apply()
                    // Request code 11 is not read here; the answer is picked up by the resume
                    // check in LigneContacts.
                    act.requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), 11)
                }
                fermer()
            }, shape = formeBouton, content = if (refuse) ComposableSingletonsContactsUi.settingsButton
            else ComposableSingletonsContactsUi.continueButton)
        },
        dismissButton = { TextButton(onClick = fermer, shape = formeBouton, content = ComposableSingletonsContactsUi.laterButton) },
    )
}
