/*
 * Shows one conversation's thread and sends into it. EcranFil marks the conversation as open in
 * Depot for as long as it is composed, asks Apercus for link previews, and stacks the header, the
 * request bar, the message list, a typing line and the input. Messages turns the message list into
 * Ligne rows (one day header per new day, plus bubbles flagged as first of a run or as my last
 * sent message), and LigneMessage draws each bubble with its attachments, link card, reactions,
 * menu and send state. Saisie sends text or a quick emoji, or gets a file from the picker, the
 * camera or the document chooser; each file goes through joindre, which copies it into the cache
 * and checks the service's limits before Depot.envoyerFichier. All shown data is read from Depot
 * and Marques during composition.
 */
package ca.obbelia.android.ui

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import ca.obbelia.android.Apercus
import ca.obbelia.android.Coche
import ca.obbelia.android.Conv
import ca.obbelia.android.Depot
import ca.obbelia.android.Fichiers
import ca.obbelia.android.Gestes
import ca.obbelia.android.Langue
import ca.obbelia.android.Liens
import ca.obbelia.android.Marques
import ca.obbelia.android.Msg
import ca.obbelia.android.Piece
import ca.obbelia.android.Resume
import ca.obbelia.android.Service
import ca.obbelia.android.Snapchat
import ca.obbelia.android.nomAffiche
import ca.obbelia.android.resume
import ca.obbelia.android.t
import ca.obbelia.android.traduirePont
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

/** Une ligne du fil : l'en-tête d'un jour, ou un message ([premier] = le premier d'une suite du même auteur). */
private sealed class Ligne(val cle: String)
/**
 * Keys serve as LazyColumn item keys, so they must be unique: one day header per day, and one id
 * per message.
 */
private class Jour(val ms: Long) : Ligne("jour-" + jourDe(ms))
/**
 * Only the bubble with dernierDeMoi set shows the sent, delivered or read line.
 */
private class Bulle(val m: Msg, val premier: Boolean, val dernierDeMoi: Boolean) : Ligne(m.id)

/**
 * Le fil d'une conversation : les messages par jour, les aperçus de liens, les pièces jointes,
 * la saisie. L'ouvrir l'ouvre dans [Depot] ; le quitter la referme.
 */
@Composable
fun EcranFil(id: String, retour: () -> Unit) {
    /**
     * conv may be null; the screen still draws, with an empty title and fewer menu entries.
     */
    val conv = Depot.conv(id)
    val liste = Depot.messages[id].orEmpty()
    val mood = moodDeConv(id)
    /**
     * The effect reopens the conversation whenever id changes. On dispose, ouverte is cleared only
     * if it still names this id, so a screen that has already opened another conversation keeps
     * its own value.
     */
    DisposableEffect(id) {
        Depot.ouvrir(id)
        onDispose { if (Depot.ouverte == id) Depot.ouverte = null }
    }
    // Apercus skips what it already has, so asking again on every change of the thread is cheap.
    LaunchedEffect(liste) { Apercus.demander(liste, Depot.connexionServeur()) }
    /**
     * The mood reaches every bubble below through LocalMood.
     */
    CompositionLocalProvider(LocalMood provides mood) {
        var fond = Modifier.fillMaxSize().background(P.fil)
        // The mood background is layered over the plain thread colour.
        if (mood != null) fond = fond.fondMood(mood, P.clair)
        Column(fond) {
            Entete(id, conv, retour)
            if (conv?.request == true) Demande(id, retour)
            // weight(1f) gives the list all the height between the header and the input.
            Messages(id, conv?.group == true, liste, Modifier.weight(1f))
            // With no name, the typing line shows a generic "Écrit…".
            Depot.ecritDe(id)?.let { e ->
                Text(
                    if (e.nom.isEmpty()) t("Écrit…") else "${e.nom} ${t("écrit")}…",
                    Modifier.padding(horizontal = 16.dp, vertical = 2.dp), color = P.textePale, fontSize = 13.sp,
                )
            }
            Saisie(id)
        }
    }
}

@Composable
private fun Entete(id: String, conv: Conv?, retour: () -> Unit) {
    var menu by remember { mutableStateOf(false) }
    var medias by remember { mutableStateOf(false) }
    // perso is 0 for nothing open, 1 for the name and photo dialog, and 2 for the same-person
    // sheet.
    var perso by remember { mutableStateOf(0) }
    Row(
        Modifier.fillMaxWidth().background(P.ecran).statusBarsPadding().padding(horizontal = 4.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CompositionLocalProvider(LocalContentColor provides P.texteFort) {
            IconButton(onClick = retour, content = ComposableSingletonsFil.iconeRetour)
            if (conv != null) Avatar(conv, 38.dp)
            Text(
                conv?.let { nomAffiche(it) }.orEmpty(), Modifier.weight(1f).padding(horizontal = 10.dp),
                color = P.texteFort, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Box {
                IconButton(onClick = { menu = true }, content = ComposableSingletonsFil.iconePlus)
                DropdownMenu(menu, { menu = false }, containerColor = P.menu) {
                    DropdownMenuItem(text = ComposableSingletonsFil.titreMedias, onClick = { menu = false; medias = true })
                    if (conv != null) DropdownMenuItem(text = { Text(t("Changer le nom et la photo")) }, onClick = { menu = false; perso = 1 })
                    // "Même personne sur" appears only for a known, non-group conversation, since
                    // a null conv makes the comparison false.
                    if (conv?.group == false) DropdownMenuItem(text = { Text(t("Même personne sur")) }, onClick = { menu = false; perso = 2 })
                }
            }
        }
    }
    // The dialogs sit outside the Row, so they never take part in the header's layout.
    if (medias) Medias(id) { medias = false }
    if (conv != null && perso == 1) DialogueNomPhoto(conv) { perso = 0 }
    if (conv != null && perso == 2) FeuilleMemePersonne(conv) { perso = 0 }
}

/** Une demande de message : l'accepter ou l'ignorer, selon ce que le réseau prend. */
@Composable
private fun Demande(id: String, retour: () -> Unit) {
    val s = Service.de(id)
    Row(Modifier.fillMaxWidth().background(P.surface).padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(t("Demande de message"), Modifier.weight(1f), color = P.texteFort, fontWeight = FontWeight.SemiBold)
        // Accepting sends the command and stays on the screen.
        if (s.accepte("accept")) TextButton(onClick = { Depot.commande(JSONObject().put("cmd", "accept").put("conv", id)) }, content = ComposableSingletonsFil.texteAccepter)
        // Ignoring sends the command and then leaves the thread.
        if (s.accepte("ignore")) TextButton(onClick = { Depot.commande(JSONObject().put("cmd", "ignore").put("conv", id)); retour() }, content = ComposableSingletonsFil.texteIgnorer)
    }
}

@Composable
private fun Messages(id: String, groupe: Boolean, liste: List<Msg>, modifier: Modifier) {
    // The rows are rebuilt only when a new list instance arrives.
    val lignes = remember(liste) {
        val l = ArrayList<Ligne>()
        // Local messages that haven't gone out are skipped, so the status line stays on the last
        // message the network actually has.
        val dernierDeMoi = liste.lastOrNull { it.fromMe && !it.local }?.id
        var avant: Msg? = null
        for (m in liste) {
            // Only consecutive messages are compared, so each day change inserts exactly one
            // header before the first message of that day.
            val nouveauJour = avant == null || jourDe(avant.time) != jourDe(m.time)
            if (nouveauJour) l.add(Jour(m.time))
            // A bubble starts a run on a new day or on a change of sender or side. Example: three
            // messages from Ana, then one of mine, on the same day gives premier for Ana's first
            // and for mine only.
            l.add(Bulle(m, nouveauJour || avant?.sender != m.sender || avant.fromMe != m.fromMe, m.id == dernierDeMoi))
            avant = m
        }
        l
    }
    val anciens = Depot.plusAnciens[id] == true
    val charge = Depot.chargement == id
    val etat = rememberLazyListState()
    // A new last message (sent or received) brings the list to its end; older pages keep the place.
    LaunchedEffect(liste.lastOrNull()?.id) {
        // When the top "anciens" item exists it takes index 0, so the last row moves one place
        // down: with 10 rows, that is index 10 instead of 9.
        if (lignes.isNotEmpty()) etat.scrollToItem(lignes.size - 1 + if (anciens || charge) 1 else 0)
    }
    Box(modifier.fillMaxWidth()) {
        // The centred spinner is shown only while loading a thread that has no messages yet.
        if (charge && liste.isEmpty()) CircularProgressIndicator(Modifier.align(Alignment.Center), color = P.accent)
        LazyColumn(Modifier.fillMaxSize(), etat) {
            // Both versions of the top item share the key "anciens", so switching between the
            // spinner and the button keeps the scroll position.
            if (charge && liste.isNotEmpty()) item(key = "anciens") {
                Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(22.dp), color = P.accent, strokeWidth = 2.dp)
                }
            } else if (anciens) item(key = "anciens") {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    TextButton(onClick = { Depot.plusVieux(id) }, content = ComposableSingletonsFil.texteMessagesPlusAnciens)
                }
            }
            items(lignes, key = { it.cle }) { l ->
                when (l) {
                    is Jour -> Box(Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 6.dp), contentAlignment = Alignment.Center) {
                        Text(
                            jour(l.ms), Modifier.clip(formePilule).background(P.surface).padding(horizontal = 10.dp, vertical = 3.dp),
                            color = P.textePale, fontSize = 12.sp,
                        )
                    }
                    is Bulle -> if (l.m.kind == "admin") {
                        Text(
                            traduirePont(l.m.text, true), Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 4.dp),
                            color = P.textePale, fontSize = 13.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                        )
                    } else LigneMessage(l, groupe)
                }
            }
        }
    }
}

/** L'état d'envoi d'un message de moi. */
private fun cocheDe(m: Msg): Coche = when (m.status.lowercase()) {
    "envoi" -> Coche.ENVOI
    "échec" -> Coche.ECHEC
    "sent" -> Coche.ENVOYE
    "delivered" -> Coche.DISTRIBUE
    "read" -> Coche.LU
    else -> Coche.AUCUNE
}

/** Le texte montré d'un message : la demande, le jeton d'un média sans pièce, sinon le texte du pont traduit. */
private fun texteDe(m: Msg): String = when {
    // An empty message with no attachments shows its summary token; otherwise Resume.demande is
    // tried first, and the bridge translation is used when it returns null.
    m.text.isBlank() && m.attachments.isEmpty() -> m.resume()
    else -> Resume.demande(m.text, Langue.anglais) ?: traduirePont(m.text)
}

@Composable
private fun LigneMessage(l: Bulle, groupe: Boolean) {
    val m = l.m
    val mood = LocalMood.current
    val clair = P.clair
    val moi = m.fromMe
    // My ink uses the mood's sent colour and falls back to the theme; received ink depends on the
    // mood and on whether the theme is light.
    val encre = if (moi) mood?.texteEnvoye ?: P.surAccent else mood?.texteRecu(clair) ?: P.texteFort
    val texte = texteDe(m)
    // Reactions need service support, and a message still local has nothing to react to yet.
    val reactions = Service.de(m.conv).reactions && !m.local
    var menu by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().padding(start = 10.dp, end = 10.dp, top = if (l.premier) 6.dp else 1.dp, bottom = 1.dp),
        horizontalArrangement = if (moi) Arrangement.End else Arrangement.Start,
    ) {
        // In groups, the 34dp slot is kept on every received bubble, so a run lines up under its
        // single avatar.
        if (groupe && !moi) {
            Box(Modifier.width(34.dp)) { if (l.premier) AvatarAuteur(m.sender, Depot.avatarAuteur(m), 28.dp) }
        }
        Column(Modifier.widthIn(max = 300.dp), horizontalAlignment = if (moi) Alignment.End else Alignment.Start) {
            // The sender's name appears once, above the first bubble of a run.
            if (groupe && !moi && l.premier && m.sender.isNotEmpty()) {
                Text(m.sender, Modifier.padding(start = 8.dp, bottom = 2.dp), color = P.textePale, fontSize = 12.sp)
            }
            // One corner is 4dp instead of 18dp, on a different corner for my bubbles than for
            // received ones, to mark which side the message came from.
            val forme = if (moi) formeBulle(18.dp, 18.dp, 4.dp, 18.dp) else formeBulle(18.dp, 18.dp, 18.dp, 4.dp)
            var bulle = Modifier.clip(forme)
            // Background priority: the mood's sent colour, then the accent gradient for mine, then
            // the mood's received colour or the plain surface.
            bulle = when {
                moi && mood != null -> bulle.background(mood.envoye)
                moi -> bulle.background(P.degrade)
                else -> bulle.background(mood?.recue(clair) ?: P.surface)
            }
            Box {
                // The empty onClick is there only because combinedClickable requires one; a long
                // press opens the menu.
                Column(
                    bulle.combinedClickable(onLongClick = { menu = true }, onClick = {}).padding(horizontal = 12.dp, vertical = 7.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    m.attachments.forEach { PieceJointe(it, encre) }
                    // The message size scales with tailleMessages; for example, 1.25 gives 20sp.
                    if (texte.isNotEmpty()) Text(texte, color = encre, fontSize = (16 * Marques.tailleMessages).sp)
                    CarteLien(m, encre)
                    val heure = if (Marques.heureChaqueMessage) heureListe(m.time) else ""
                    // The footer joins "(modifié)" and the time when each is present, and is
                    // hidden when both are empty.
                    val pied = listOf(if (m.edited) t("(modifié)") else "", heure).filter { it.isNotEmpty() }.joinToString(" ")
                    if (pied.isNotEmpty()) Text(pied, Modifier.align(Alignment.End), color = encre.copy(alpha = 0.7f), fontSize = 11.sp)
                }
                MenuMessage(m, texte, reactions, menu) { menu = false }
            }
            if (m.reactions.isNotEmpty()) Row(Modifier.padding(top = 2.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Reactions are grouped by emoji, with a count from two up; a chip is highlighted
                // when one of them is mine, and tapping it is allowed only when reactions are
                // enabled.
                m.reactions.groupBy { it.emoji }.forEach { (e, qui) ->
                    Text(
                        if (qui.size > 1) "$e ${qui.size}" else e,
                        Modifier.clip(formePilule).background(if (qui.any { it.fromMe }) P.choisi else P.surface)
                            .clickable(enabled = reactions) { Depot.reagir(m.conv, m.id, e) }
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        color = P.texteFort, fontSize = 13.sp,
                    )
                }
            }
            if (moi) EtatEnvoi(m, l.dernierDeMoi)
        }
    }
}

/** Sous un message de moi : « Envoi… », « Échec de l'envoi · Réessayer », ou l'état du dernier envoyé. */
@Composable
private fun EtatEnvoi(m: Msg, dernier: Boolean) {
    // Failure and sending are shown under every one of my bubbles; sent, delivered and read only
    // under the last one. Any other state shows nothing.
    val coche = cocheDe(m)
    val texte = when {
        coche == Coche.ECHEC -> t("Échec de l'envoi · Réessayer")
        coche == Coche.ENVOI -> t("Envoi…")
        // return leaves the composable before any Text is emitted.
        !dernier -> return
        coche == Coche.ENVOYE -> t("Envoyé")
        coche == Coche.DISTRIBUE -> t("Distribué")
        coche == Coche.LU -> t("Lu")
        else -> return
    }
    // Tapping the failure line retries only when Depot still accepts a retry for this tmpId.
    val reessai = coche == Coche.ECHEC && Depot.peutReessayer(m.tmpId)
    Text(
        texte,
        Modifier.padding(top = 2.dp, end = 4.dp).clickable(enabled = reessai) { Depot.reessayer(m.conv, m.tmpId) },
        color = if (coche == Coche.ECHEC) P.danger else P.textePale, fontSize = 12.sp,
    )
}

/** Le menu d'un message (appui long) : réagir, copier le texte ou le lien, retirer sa réaction. */
@Composable
private fun MenuMessage(m: Msg, texte: String, reactions: Boolean, ouvert: Boolean, fermer: () -> Unit) {
    val ctx = LocalContext.current
    // Only the first link in the raw text is offered for copying.
    val lien = Liens.premier(m.text)
    val mienne = m.reactions.firstOrNull { it.fromMe }
    DropdownMenu(ouvert, fermer, containerColor = P.menu) {
        if (reactions) Row(Modifier.padding(horizontal = 6.dp)) {
            // The first six quick emojis; a tap closes the menu and then reacts.
            EMOJIS_RAPIDES.take(6).forEach { e ->
                Box(Modifier.size(40.dp).clip(formeRonde).clickable { fermer(); Depot.reagir(m.conv, m.id, e) }, contentAlignment = Alignment.Center) {
                    EmojiCentre(e, 22f)
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (texte.isNotEmpty()) IconButton(onClick = { copier(ctx, texte); fermer() }, content = ComposableSingletonsFil.iconeCopierTexte)
            if (lien != null) IconButton(onClick = { copier(ctx, lien); fermer() }, content = ComposableSingletonsFil.emojiCopierLien)
            if (reactions && mienne != null) {
                TextButton(onClick = { fermer(); Depot.reagir(m.conv, m.id, mienne.emoji) }, content = ComposableSingletonsFil.texteRetirer)
            }
        }
    }
}

private fun copier(ctx: Context, texte: String) {
    // The clip is labelled "Obbelia"; with no clipboard service, nothing happens.
    ctx.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("Obbelia", texte))
}

/** Une pièce jointe : une image (demandée au pont pour l'aperçu), sinon une rangée de fichier ; un appui l'ouvre. */
@Composable
private fun PieceJointe(p: Piece, encre: Color) {
    val id = p.mediaId
    // A full media file is used first; otherwise the thumbnail path.
    val chemin = Depot.medias[id] ?: Depot.vignettes[id]
    val echec = Depot.echecs[id] == true
    val ouvrir = Modifier.clickable { Depot.ouvrirPiece(p) }.semantics { contentDescription = p.name.ifEmpty { t("Fichier") } }
    if (p.mime.startsWith("image/")) {
        // The download is requested when no local copy exists, and requested again if the path
        // later goes back to null.
        LaunchedEffect(id, chemin == null) { if (chemin == null) Depot.telecharger(p) }
        // The ratio is clamped to 0.5–2: a 4000×1000 image becomes 2, and an unknown size uses
        // 4:3.
        val ratio = if (p.width > 0 && p.height > 0) (p.width.toFloat() / p.height).coerceIn(0.5f, 2f) else 4f / 3f
        Box(
            Modifier.width(220.dp).aspectRatio(ratio).clip(forme(12.dp)).background(encre.copy(alpha = 0.12f)).then(ouvrir),
            contentAlignment = Alignment.Center,
        ) {
            // Thread images are decoded to 720 px on their short side.
            if (chemin != null) ImageFichier(chemin, Modifier.fillMaxSize(), taillePx = 720)
            else if (echec) Text(t("Indisponible · réessayer"), color = encre, fontSize = 13.sp)
        }
        // Images stop here; every other type gets the file row below.
        return
    }
    Row(ouvrir.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icones.fichier, null, Modifier.size(28.dp), tint = encre)
        Column(Modifier.padding(start = 8.dp)) {
            Text(p.name.ifEmpty { t("Fichier") }, color = encre, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            val detail = when {
                Depot.telechargements[id] == true -> t("Téléchargement…")
                echec -> t("Indisponible · réessayer")
                // From 1 MiB up, the size is shown in Mo with one decimal, so 1,572,864 bytes
                // gives 1.5. Below that, Ko is rounded up: 1500 bytes gives (1500 + 1023) / 1024 =
                // 2 Ko, and 0 bytes gives 0 Ko.
                p.size >= 1_048_576 -> "%.1f Mo".format(p.size / 1_048_576.0)
                else -> "${(p.size + 1023) / 1024} Ko"
            }
            Text(detail, color = encre.copy(alpha = 0.7f), fontSize = 12.sp)
        }
    }
}

/** La carte d'aperçu du lien d'un message ; un appui ouvre l'adresse. */
@Composable
private fun CarteLien(m: Msg, encre: Color) {
    // With no preview, nothing is drawn.
    val (lp, image) = Apercus.de(m) ?: return
    val ctx = LocalContext.current
    Column(
        Modifier.width(240.dp).clip(forme(12.dp)).background(encre.copy(alpha = 0.1f)).clickable {
            try {
                // NEW_TASK allows the start from this context; when no app can open the address,
                // the exception is ignored.
                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(lp.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: ActivityNotFoundException) {}
        },
    ) {
        if (image != null) ImageFichier(image, Modifier.fillMaxWidth().height(120.dp), taillePx = 480)
        Column(Modifier.padding(8.dp)) {
            // Without a site name, the domain of the address is shown.
            val site = lp.site.ifEmpty { Resume.domaine(lp.url) }
            if (site.isNotEmpty()) Text(site, color = encre.copy(alpha = 0.7f), fontSize = 12.sp, maxLines = 1)
            if (lp.title.isNotEmpty()) Text(lp.title, color = encre, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (lp.description.isNotEmpty()) Text(lp.description, color = encre, fontSize = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** Les images du fil en grille ; un appui ouvre l'original. */
@Composable
private fun Medias(id: String, fermer: () -> Unit) {
    // The grid gathers every image attachment in the thread, in message order.
    val pieces = Depot.messages[id].orEmpty().flatMap { it.attachments }.filter { it.mime.startsWith("image/") }
    Dialog(onDismissRequest = fermer) {
        Column(Modifier.fillMaxWidth().heightIn(max = 560.dp).carte(20.dp, accent = P.menu).padding(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f).padding(start = 8.dp)) {
                    CompositionLocalProvider(LocalContentColor provides P.texteFort) { ComposableSingletonsFil.titreMedias() }
                }
                IconButton(onClick = fermer, content = ComposableSingletonsFil.iconeFermerTeintee)
            }
            LazyVerticalGrid(GridCells.Adaptive(96.dp)) {
                items(pieces, key = { it.mediaId }) { p ->
                    val chemin = Depot.medias[p.mediaId]
                    // Keyed only on mediaId, so each tile requests its download once, when it
                    // first appears without a local file.
                    LaunchedEffect(p.mediaId) { if (chemin == null) Depot.telecharger(p) }
                    Box(Modifier.aspectRatio(1f).padding(2.dp).background(P.surface).clickable { Depot.ouvrirPiece(p) }) {
                        if (chemin != null) ImageFichier(chemin, Modifier.fillMaxSize())
                    }
                }
            }
        }
    }
}

/** Choisir n'importe quel fichier (le sélecteur de documents). */
private class ChoisirFichier : ActivityResultContract<String, Uri?>() {
    override fun createIntent(context: Context, input: String): Intent =
        Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(input)

    /**
     * Anything but RESULT_OK gives null, which the callers ignore.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
        intent?.data?.takeIf { resultCode == android.app.Activity.RESULT_OK }
}

/** La saisie : joindre, écrire, envoyer (ou l'emoji rapide quand le champ est vide). */
@Composable
private fun Saisie(id: String) {
    val ctx = LocalContext.current
    val portee = rememberCoroutineScope()
    var texte by remember { mutableStateOf("") }
    var sources by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    // The three-argument call inside this lambda resolves to the suspend function joindre, not to
    // this value of the same name; a null uri (a cancelled pick) is ignored.
    val joindre = { uri: Uri? -> if (uri != null) portee.launch { joindre(ctx, id, uri) } }
    val photos = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { joindre(it) }
    val fichiers = rememberLauncherForActivityResult(ChoisirFichier()) { joindre(it) }
    // The camera app writes the capture into a new file of the cache, which then goes like a picked one.
    var capture by remember { mutableStateOf<Uri?>(null) }
    // The camera reports only success, so the file to send is the Uri that nouvelleCapture stored
    // in capture before launching.
    val photo = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { if (it) joindre(capture) }
    val video = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { if (it) joindre(capture) }
    // The empty file is created before launch, and its Uri is stored before the launcher reads it.
    fun nouvelleCapture(ext: String): Uri? {
        val f = File(ctx.cacheDir, "captures/${System.currentTimeMillis()}.$ext")
        f.parentFile?.mkdirs()
        f.createNewFile()
        return Fichiers.uri(ctx, f).also { capture = it }
    }
    // "Répondre" from the list asks for the keyboard once.
    LaunchedEffect(Gestes.clavierPour) {
        // Clearing the flag after focusing makes the request apply once.
        if (Gestes.clavierPour == id) { focus.requestFocus(); Gestes.clavierPour = null }
    }
    Row(
        Modifier.fillMaxWidth().background(P.ecran).navigationBarsPadding().imePadding().padding(horizontal = 6.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box {
            IconButton(onClick = { sources = true }) { Icon(Icons.Filled.Add, t("Joindre"), tint = P.texteFort) }
            DropdownMenu(sources, { sources = false }, containerColor = P.menu) {
                DropdownMenuItem(
                    text = ComposableSingletonsFil.textePhotosVideos, leadingIcon = ComposableSingletonsFil.iconeImages,
                    onClick = { sources = false; photos.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                )
                DropdownMenuItem(
                    text = ComposableSingletonsFil.texteAppareilPhoto, leadingIcon = ComposableSingletonsFil.iconePhoto,
                    onClick = { sources = false; nouvelleCapture("jpg")?.let(photo::launch) },
                )
                DropdownMenuItem(
                    text = ComposableSingletonsFil.texteVideo, leadingIcon = ComposableSingletonsFil.iconeVideo,
                    onClick = { sources = false; nouvelleCapture("mp4")?.let(video::launch) },
                )
                DropdownMenuItem(
                    text = ComposableSingletonsFil.texteFichier, leadingIcon = ComposableSingletonsFil.iconeFichier,
                    onClick = { sources = false; fichiers.launch("*/*") },
                )
            }
        }
        BasicTextField(
            texte, { texte = it },
            champRond(Modifier.weight(1f)).padding(horizontal = 14.dp, vertical = 10.dp).focusRequester(focus)
                .semantics { contentDescription = t("Message") },
            textStyle = TextStyle(color = P.texteFort, fontSize = (16 * Marques.tailleMessages).sp),
            cursorBrush = SolidColor(P.accent), maxLines = 5,
            decorationBox = { champ ->
                Box {
                    // The placeholder is removed from semantics, so a screen reader doesn't read
                    // "Message" twice.
                    if (texte.isEmpty()) Text(t("Message"), Modifier.clearAndSetSemantics {}, color = P.textePale, fontSize = 16.sp)
                    champ()
                }
            },
        )
        Spacer(Modifier.width(6.dp))
        val emoji = Marques.emojiRapide(id)
        // When the field is blank and the conversation has a quick emoji, that emoji replaces the
        // send button.
        if (texte.isBlank() && emoji != null) {
            Box(
                Modifier.size(42.dp).carte(r = 21.dp).clickable { Depot.envoyer(id, emoji, emojiRapide = true) }
                    .semantics { contentDescription = t("Emoji rapide") },
                contentAlignment = Alignment.Center,
            ) { EmojiCentre(emoji, 22f) }
        } else {
            // The text is cleared only when envoyer returns non-null; otherwise what was typed
            // stays.
            Box(
                boutonEnvoi(Modifier.size(42.dp)).clickable { if (Depot.envoyer(id, texte) != null) texte = "" },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.AutoMirrored.Filled.Send, t("Envoyer"), Modifier.size(20.dp), tint = P.surAccent) }
        }
    }
}

/**
 * Copies the picked document into the app's cache (the upload reads a plain file), checks the
 * network's rules, then hands it to Depot.envoyerFichier.
 */
private suspend fun joindre(ctx: Context, id: String, uri: Uri) {
    val s = Service.de(id)
    val cr = ctx.contentResolver
    fun dire(texte: String) = Toast.makeText(ctx, texte, Toast.LENGTH_LONG).show()
    // The name from the uri's last segment is only a fallback for when the query gives none.
    var nom = uri.lastPathSegment?.substringAfterLast('/').orEmpty()
    // -1 means the size is unknown, which skips the early size check.
    var taille = -1L
    // Query failures are ignored, leaving the fallback name and the unknown size.
    runCatching {
        cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                c.getString(0)?.let { nom = it }
                if (!c.isNull(1)) taille = c.getLong(1)
            }
        }
    }
    // Slashes are replaced so the name can't add folders to the cache path; an empty name becomes
    // "fichier".
    nom = nom.replace('/', '_').ifEmpty { "fichier" }
    // The resolver's type comes first, then a guess from the name.
    val mime = cr.getType(uri) ?: Fichiers.typeDe(nom)
    // The limit is shown in whole Mo by integer division; for example, 26,214,400 bytes shows 25.
    val trop = "$nom ${t("est trop gros pour")} ${s.titre} (${s.limiteEnvoi / 1_048_576} ${t("Mo au plus")})"
    // Snapchat accepts only the photo types that Snapchat.photoPermise allows.
    if (s == Service.SNAPCHAT && !Snapchat.photoPermise(mime)) return dire(t("Snapchat : photos JPEG ou PNG seulement."))
    // Files of unknown size pass here and are checked after copying.
    if (taille > s.limiteEnvoi) return dire(trop)
    // A folder per send keeps the file's own name, which the server shows with it.
    val f = File(ctx.cacheDir, "envois/${System.currentTimeMillis()}/$nom")
    // The copy runs on IO; any exception counts as unreadable.
    val lu = withContext(Dispatchers.IO) {
        runCatching {
            f.parentFile?.mkdirs()
            // A null stream fails checkNotNull and is treated like any other read failure.
            checkNotNull(cr.openInputStream(uri)).use { e -> f.outputStream().use { e.copyTo(it) } }
        }.isSuccess
    }
    when {
        !lu -> dire("$nom : ${t("lecture impossible")}")
        // A file that turns out too big after copying is deleted before the user is told.
        f.length() > s.limiteEnvoi -> { f.delete(); dire(trop) }
        else -> Depot.envoyerFichier(id, f, mime, nom, "", null)
    }
}
