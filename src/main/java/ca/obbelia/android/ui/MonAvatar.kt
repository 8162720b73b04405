/*
 * Draws the user's avatar and the bottom menu used to change it, with the choice kept in Marques
 * and the name for the initial read from Depot. AvatarMoi shows the saved image file if it still
 * exists, otherwise an initial or a person icon. BoutonAvatarMoi opens MenuAvatar, whose rows
 * start the avatar creator, the system image picker or the initial. Both the picker and the
 * creator store the new file path through Marques.choisirAvatar and delete the previous file.
 */
package ca.obbelia.android.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ca.obbelia.android.Depot
import ca.obbelia.android.Marques
import ca.obbelia.android.Service
import ca.obbelia.android.t

import java.io.File

/** Chemin du fichier local si la source "fichier" est choisie et existe encore. */
private fun photoMoi(): String? =
    if (Marques.avatarSource == "fichier") Marques.avatarFichier?.takeIf { File(it).isFile } else null

/** Initiale de l'avatar : première lettre, en majuscule, du premier nom connu dans le dépôt. */
private fun initialeMoi(): String? {
    // Services are tried in Service.entries order, so the first service with a name in Depot.noms
    // wins.
    val nom = Service.entries.firstNotNullOfOrNull { Depot.noms[it] }
    // Leading non-letters are skipped, so "3 anne" gives "A"; a name with no letter gives null and
    // the person icon is used.
    return nom?.firstOrNull { it.isLetter() }?.toString()?.uppercase()
}

/** Pastille avatar de l'utilisateur (photo, initiale ou icône personne). */
@Composable
fun AvatarMoi(taille: Dp, source: String = Marques.avatarSource) {
    // Si la source demandée est la source courante, on reprend photoMoi.
    val photo = when {
        // For the current source, photoMoi applies the same existence check.
        source == Marques.avatarSource -> photoMoi()
        // Lets a caller preview the saved file even while another source is selected, provided the
        // file is still on disk.
        source == "fichier" -> Marques.avatarFichier?.takeIf { File(it).isFile }
        else -> null
    }
    val modif = Modifier.cadreAvatar(taille)
    when {
        photo != null -> ImageFichier(photo, modif.background(P.surface), 256, pixels = if (P.retro) 32 else 0)
        else -> Box(modif.background(fondAvatar(P.avatarDefaut)), contentAlignment = Alignment.Center) {
            val ini = initialeMoi()
            // Sizes scale with the avatar: at 40 dp the letter is 16.8 sp and the fallback icon is
            // 22 dp.
            if (ini != null) Text(ini, color = Color.White, fontSize = (taille.value * 0.42f).sp, fontWeight = FontWeight.SemiBold)
            else Icon(Icons.Filled.Person, null, Modifier.size(taille * 0.55f), tint = Color.White)
        }
    }
}

/** Avatar cliquable qui ouvre le menu de choix. */
@Composable
fun BoutonAvatarMoi(taille: Dp) {
    // Remembered so the open state survives recomposition; the menu resets it through its close
    // callback.
    var ouvert by remember { mutableStateOf(false) }
    Box(Modifier.clickable { ouvert = true }.padding(4.dp), contentAlignment = Alignment.TopStart) {
        AvatarMoi(taille)
    }
    if (ouvert) MenuAvatar { ouvert = false }
}

/** Menu bas : créer un avatar, image du téléphone, initiale. */
@Composable
fun MenuAvatar(fermer: () -> Unit) {
    val context = LocalContext.current
    // An empty source counts as "initiale", so the check mark still shows on the initial row
    // before any choice is saved.
    val src = Marques.avatarSource.ifEmpty { "initiale" }
    var createurOuvert by remember { mutableStateOf(false) }

    // Sélecteur système : on copie l'image dans filesDir et on en fait l'avatar.
    val choisir = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            // The timestamp gives each pick a new path, so it never equals the old avatar path and
            // the old file can be deleted.
            val fichier = File(context.filesDir, "avatar-${System.currentTimeMillis()}.img")
            // checkNotNull turns a null stream into a failure, so open and copy errors both land
            // in onFailure, which removes the partial file.
            runCatching {
                checkNotNull(context.contentResolver.openInputStream(uri)).use { input ->
                    fichier.outputStream().use { input.copyTo(it) }
                }
            }.onFailure { fichier.delete() }.onSuccess {
                // The old file is deleted only after a successful copy, and the menu closes only
                // then; on failure it stays open.
                Marques.avatarFichier?.let { ancien -> if (ancien != fichier.path) File(ancien).delete() }
                Marques.choisirAvatar("fichier", fichier.path)
                fermer()
            }
        }
    }

    // Closing the creator also closes the menu; a validated file replaces the old one in the same
    // way as a picked image.
    if (createurOuvert) CreateurAvatar(
        cle = "moi",
        dossier = File(context.filesDir, "avatars"),
        onFermer = { createurOuvert = false; fermer() },
        onValider = { f ->
            Marques.avatarFichier?.let { ancien -> if (ancien != f.path) File(ancien).delete() }
            Marques.choisirAvatar("fichier", f.path)
        },
    )

    // Dismissing the sheet calls fermer, which lets the caller drop the menu.
    ModalBottomSheet(
        onDismissRequest = fermer,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = P.menu,
    ) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).imePadding().navigationBarsPadding()
                .padding(bottom = 12.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            Text(t("Changer d'avatar"), color = P.texteFort, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp))
            // Each picture sits in a 40 dp slot, so titles stay aligned. "creer" never matches a
            // saved source, so its row never shows the check.
            Ligne(src, "creer", t("Créer un avatar…"), t("Dessine le tien : cheveux, yeux, vêtements…"), true,
                image = ComposableSingletonsMonAvatar.iconePersonne, action = { createurOuvert = true })
            // The picker accepts only images, and its result is handled by the choisir callback
            // above.
            Ligne(src, "fichier", t("Choisir une image…"), t("Une image de votre téléphone"), true,
                image = ComposableSingletonsMonAvatar.apercuFichier,
                action = { choisir.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) })
            // Choosing the initial saves at once and closes the menu without touching the stored
            // file path.
            Ligne(src, "initiale", t("Initiale"), t("Sans photo"), true,
                image = ComposableSingletonsMonAvatar.apercuInitiale,
                action = { Marques.choisirAvatar("initiale"); fermer() })
            Spacer(Modifier.width(1.dp))
        }
    }
}

/** Une ligne du menu avec pastille, titre, sous-titre et coche de sélection. */
@Composable
private fun Ligne(
    source: String, cle: String, titre: String, detail: String, dispo: Boolean,
    image: @Composable () -> Unit, action: () -> Unit,
) {
    // The row is clickable only when dispo is true, which every caller here passes.
    Row(
        Modifier.fillMaxWidth()
            .then(if (dispo) Modifier.clickable { action() } else Modifier)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Box(Modifier.size(40.dp), contentAlignment = Alignment.Center) { image() }
        Column(Modifier.weight(1f)) {
            // Unavailable rows show their title in the pale colour as well.
            Text(titre, color = if (dispo) P.texteFort else P.textePale, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(detail, color = P.textePale, fontSize = 13.sp)
        }
        // The check mark shows only when this row's key equals the saved source.
        if (source == cle) Icon(Icons.Filled.Check, null, Modifier.size(20.dp), tint = P.accent)
    }
}
