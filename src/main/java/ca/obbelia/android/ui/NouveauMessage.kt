/*
 * Builds the "new message" sheet, where a typed query and an optional service filter drive a
 * contact search in Depot and a local match over existing conversations. NouveauMessage keeps
 * three pieces of remembered state: the current Choix, the raw query text and a group name. Each
 * recomposition derives the filtered search results and matching conversations from that state,
 * and the chips, the group row and the create bar update Choix through its own methods. The
 * top-level helpers build per-row click handlers, toggle group members and end the sheet by
 * resetting the search before calling fermer.
 */
package ca.obbelia.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.obbelia.android.ChoixNouveau
import ca.obbelia.android.Conv
import ca.obbelia.android.Depot
import ca.obbelia.android.Service
import ca.obbelia.android.nomAffiche
import ca.obbelia.android.t

/** Le choix en cours de la feuille « Nouveau message ». */
typealias Choix = ChoixNouveau

/** Ligne de la seconde ligne d'une personne trouvée qui n'a pas encore de conversation. */
fun detailPersonne(service: Service): String = "${t("Nouveau chat")} · ${service.titre}"

/**
 * Une personne ou une conversation proposée : avatar (ou logo du service), nom, détail, et la
 * case [choisi] quand on compose un groupe.
 */
@Composable
fun Suggestion(nom: String, detail: String, service: Service, conv: Conv? = null, choisi: Boolean? = null, onClic: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClic).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An existing conversation shows its own avatar; a person found by search shows the
        // service logo inside a round tile of the same 44 dp size.
        if (conv != null) Avatar(conv, 44.dp)
        else Box(Modifier.size(44.dp).clip(formeRonde).background(P.champ), contentAlignment = Alignment.Center) {
            Image(painterResource(iconeService(service)), null, Modifier.size(24.dp).clip(formeLogo(24.dp)))
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(nom, color = P.texteFort, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The second line is skipped entirely when detail is empty, so the row shrinks to the
            // name alone.
            if (detail.isNotEmpty()) Text(detail, color = P.textePale, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // A null choisi means the row is not in group mode, so no checkbox is drawn.
        if (choisi != null) Coche(choisi)
    }
}

/** Envoie une demande d'ami à la personne trouvée. */
fun ajoutAmi(u: Depot.Trouve) = Depot.ajouterAmi(u.id)

/** Termine la feuille : les recherches en cours sont oubliées, puis elle se ferme. */
fun nouveauMessageFinir(fermer: () -> Unit) {
    // An empty query resets the contact search before the found users are dropped, and only then
    // does the sheet close.
    Depot.chercherContacts("")
    Depot.oublierUtilisateurs()
    fermer()
}

/** Ajoute ou retire une personne du groupe en cours ; le champ se vide pour la suivante. */
fun nouveauMessageBasculer(choix: MutableState<Choix>, texte: MutableState<String>, id: String, nom: String) {
    // Choix is immutable here: basculer returns a new value that replaces the old one. Clearing
    // the text readies the field for the next name.
    choix.value = choix.value.basculer(id, nom)
    texte.value = ""
}

fun nouveauMessageChoisir(
    groupe: Boolean, cle: String, nom: String, service: Service,
    choix: MutableState<Choix>, texte: MutableState<String>, fermer: () -> Unit,
): () -> Unit = NouveauMessageChoix(groupe, cle, nom, service, choix, texte, fermer)

fun nouveauMessageOuvrir(ouvrir: (String) -> Unit, c: Conv, fermer: () -> Unit): () -> Unit =
    NouveauMessageOuvrir(ouvrir, c, fermer)

/**
 * La feuille « Nouveau message » : un champ « À : », les services, le mode groupe, puis les
 * personnes trouvées, les conversations qui répondent et la recherche de nouveaux amis.
 */
@Composable
fun NouveauMessage(fermer: () -> Unit, ouvrir: (String) -> Unit) {
    val choix = remember { mutableStateOf(Choix()) }
    val texte = remember { mutableStateOf("") }
    var nomGroupe by remember { mutableStateOf("") }
    val c = choix.value
    // Trimming means the search key ignores surrounding spaces. Typing "ana " after "ana" leaves q
    // unchanged, so the effect below does not relaunch.
    val q = texte.value.trim()
    // A null filter searches every service; otherwise the search is limited to a one-element set
    // holding the chosen service.
    LaunchedEffect(q, c.filtre) { Depot.chercherContacts(q, c.filtre?.let { setOf(it) }) }
    val paires = Depot.resultatsMeta.filter { c.montre(Service.de(it.first)) }
    // No conversations are listed in group mode or for a blank query. For example, "   " trims to
    // "" and yields an empty list.
    val convs = if (c.groupe || q.isEmpty()) emptyList()
    else Depot.boite.filter {
        // A conversation matches when its display name or its phone contact name contains q,
        // ignoring case. A null contact name counts as no match.
        c.montre(it.service) && (nomAffiche(it).contains(q, ignoreCase = true) || nomContactTel(it)?.contains(q, ignoreCase = true) == true)
    }

    Column(Modifier.fillMaxSize().background(P.ecran)) {
        TopAppBar(
            title = ComposableSingletonsApp.newMessageTitle,
            navigationIcon = { IconButton(onClick = NouveauMessageFermer(fermer), content = ComposableSingletonsApp.closeIcon) },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = P.ecran, titleContentColor = P.texteFort, navigationIconContentColor = P.icone,
            ),
        )
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(t("À :"), color = P.textePale, fontSize = 16.sp)
            Spacer(Modifier.width(10.dp))
            Box(Modifier.weight(1f)) {
                // The placeholder tests the raw text, not q, so typing only spaces hides it even
                // though the search sees an empty query.
                if (texte.value.isEmpty()) Text(t("Rechercher"), color = P.textePale, fontSize = 16.sp)
                BasicTextField(
                    texte.value, { texte.value = it }, singleLine = true,
                    modifier = Modifier.fillMaxWidth().semantics { contentDescription = t("Rechercher") },
                    textStyle = TextStyle(color = P.texteFort, fontSize = 16.sp, fontFamily = P.police),
                    cursorBrush = SolidColor(P.accent),
                )
            }
        }
        // Tapping a chip removes that member by id. The empty name is enough because the member is
        // already in the selection.
        if (c.choisis.isNotEmpty()) PucesChoisis(c) { id -> choix.value = choix.value.basculer(id, "") }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            for (s in Depot.services) {
                Puce(actif = c.filtre == s, permise = c.pucePermise(s), onClick = { choix.value = choix.value.avecFiltre(s) }) { couleur ->
                    Text(s.court, color = couleur, fontSize = 14.sp)
                }
            }
        }
        // Toggling group mode empties the conversation list and hides the new-friend search,
        // through the c.groupe checks above and below.
        LigneCreerGroupe(c, Depot.services) { choix.value = choix.value.basculerGroupe() }
        LigneContacts()
        BarreCreer(c, nomGroupe, { nomGroupe = it }) {
            // A group is created only when Choix has a non-null verrou. The sheet closes either
            // way.
            c.verrou?.let { Depot.creerGroupe(it, c.membres, nomGroupe) }
            nouveauMessageFinir(fermer)
        }
        LazyColumn(Modifier.weight(1f)) {
            // Pair rows are keyed by the pair's first element, which must be non-null or the key
            // lambda throws.
            items(
                paires.size, NouveauMessageKey({ (it as Pair<*, *>).first!! }, paires),
                NouveauMessageContentType(NouveauMessageNullContentType, paires),
                NouveauMessagePairContent(paires, c.groupe, fermer, choix, texte),
            )
            // The "conv:" prefix keeps conversation keys apart from the pair keys, since keys must
            // be unique across the whole LazyColumn.
            items(
                convs.size, NouveauMessageKey({ "conv:" + (it as Conv).id }, convs),
                NouveauMessageContentType(NouveauMessageNullContentType, convs),
                NouveauMessageConvContent(convs, fermer, ouvrir),
            )
            // Friend search gets the untrimmed text and is left out while composing a group.
            if (!c.groupe) nouveauxAmis(texte.value)
            // A fixed-key spacer ends the list, so the last rows can scroll clear of the bottom
            // edge.
            item(key = "fin", content = ComposableSingletonsApp.spacer80)
        }
    }
}
