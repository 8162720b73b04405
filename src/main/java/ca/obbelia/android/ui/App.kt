package ca.obbelia.android.ui

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.obbelia.android.Conv
import ca.obbelia.android.Depot
import ca.obbelia.android.GroupeAuto
import ca.obbelia.android.LigneBoite
import ca.obbelia.android.Marques
import ca.obbelia.android.Prive
import ca.obbelia.android.RegroupementAuto
import ca.obbelia.android.Service
import ca.obbelia.android.nomAffiche
import ca.obbelia.android.ligneApercu
import ca.obbelia.android.repartir
import ca.obbelia.android.t
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Vues de la liste. [Privees] ne se montre que dans l'app privée, et seule. */
enum class Vue(val titre: String) {
    Boite("Boîte de réception"), Favoris("Favoris"), Demandes("Demande de message"),
    Archives("Archives"), Privees("Conversations privées")
}

/** Sections des réglages, dans l'ordre de leurs onglets. */
enum class SectionReglages { SERVEUR, COMPTES, APPARENCE, LANGUE, CONVERSATIONS, SONS, PRIVE, SPAM, APROPOS }

/** Une ligne des résultats de recherche : une conversation, ou une personne encore sans conversation. */
sealed interface Item {
    data class Chat(val conv: Conv) : Item
    data class Nouveau(val cle: String, val nom: String) : Item
}

/**
 * Activité qui confie le bouton retour du système à [App] : App y pose [gererRetour] tant qu'elle
 * est affichée ; il rend vrai s'il a reculé d'un pas, faux si l'activité doit se fermer.
 */
interface AvecRetour { var gererRetour: (() -> Boolean)? }

/** Change de vue et revient à la liste ; en un seul volet, la conversation ouverte se ferme. */
fun choisirVue(
    volets: Boolean, vue: MutableState<Vue>, pile: MutableState<List<Ecran>>,
    ouverte: MutableState<String?>, v: Vue,
) {
    vue.value = v
    pile.value = pile.value.filter { it != Ecran.Reglages }
    if (!volets) ouverte.value = null
}

/** Un pas en arrière : l'écran du dessus de la pile, sinon la conversation ouverte. */
fun retour(@Suppress("UNUSED_PARAMETER") volets: Boolean, pile: MutableState<List<Ecran>>, ouverte: MutableState<String?>) {
    if (pile.value.size > 1) pile.value = pile.value.dropLast(1)
    else ouverte.value = null
}

/** Ouvre les réglages sur la section [s] ; null les rouvre sur la dernière ouverte. */
fun ouvrirReglages(section: MutableState<SectionReglages>, pile: MutableState<List<Ecran>>, s: SectionReglages?) {
    if (s != null) section.value = s
    if (pile.value.lastOrNull() != Ecran.Reglages) pile.value = pile.value + Ecran.Reglages
}

/** Annonce [message] dans la barre du bas, avec « Annuler » qui joue [action] s'il y en a une. */
fun listeAnnoncer(portee: CoroutineScope, barreMessages: SnackbarHostState, message: String, action: (() -> Unit)?) {
    // A refusal without a reason comes as an empty message: nothing to show.
    if (message.isBlank()) return
    // showSnackbar suspends until the snackbar is dismissed, so each message runs in its own
    // coroutine in portee; a new one replaces the one shown.
    portee.launch {
        barreMessages.currentSnackbarData?.dismiss()
        val r = barreMessages.showSnackbar(message, if (action != null) t("Annuler") else null, duration = SnackbarDuration.Short)
        if (r == SnackbarResult.ActionPerformed) action?.invoke()
    }
}

/** Ferme la recherche : champ vidé, clavier rangé. */
fun listeFermerRecherche(
    focus: FocusManager, rechercheOuverte: MutableState<Boolean>,
    focaliser: MutableState<Boolean>, filtre: MutableState<String>,
) {
    focus.clearFocus()
    rechercheOuverte.value = false
    focaliser.value = false
    filtre.value = ""
}

/** L'état de la liste, gardé par App pour que le retour du système le voie. */
private class EtatListe {
    val filtre = mutableStateOf("")
    val rechercheOuverte = mutableStateOf(false)
    val focaliser = mutableStateOf(false)
    val groupeOuvert = mutableStateOf<GroupeAuto?>(null)
    val nouveau = mutableStateOf(false)
    val reorg = mutableStateOf(false)
}

/**
 * L'app : le jumelage tant qu'aucun serveur n'est posé, sinon la liste, la conversation ouverte
 * (à côté en deux volets, sinon par-dessus) et les réglages. [privee] : la Liste privée seule.
 */
@Composable
fun App(activite: Activity, privee: Boolean = false) {
    val sansServeur = Depot.serveur == null
    val pile = remember { mutableStateOf(listOf(if (sansServeur) Ecran.Serveur else Ecran.Liste)) }
    val vue = remember { mutableStateOf(if (privee) Vue.Privees else Vue.Boite) }
    val ouverte = remember { mutableStateOf<String?>(null) }
    val section = remember { mutableStateOf(SectionReglages.SERVEUR) }
    val l = remember { EtatListe() }
    val barreMessages = remember { SnackbarHostState() }
    val portee = rememberCoroutineScope()
    val defilement = rememberLazyListState()
    val focus = LocalFocusManager.current

    // Pairing comes first; once a server is set (or forgotten) the stack starts over.
    LaunchedEffect(sansServeur) {
        pile.value = listOf(if (sansServeur) Ecran.Serveur else Ecran.Liste)
        ouverte.value = null
    }
    // A conversation the server asks to open (a new chat just made) opens here.
    val aOuvrir = Depot.aOuvrir
    LaunchedEffect(aOuvrir) {
        if (aOuvrir != null) {
            ouverte.value = aOuvrir
            Depot.aOuvrir = null
        }
    }
    val erreur = Depot.erreur
    LaunchedEffect(erreur) { if (erreur != null) listeAnnoncer(portee, barreMessages, erreur, null) }

    Box(Modifier.fillMaxSize().background(P.ecran)) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val volets = Marques.deuxVolets && maxWidth >= 600.dp
            val fermerRecherche = remember(focus) { FermerRechercheAction(focus, l.rechercheOuverte, l.focaliser, l.filtre) }
            val retourFil = remember(volets) { RetourHandler(volets, pile, ouverte) }
            DisposableEffect(activite, volets) {
                val a = activite as? AvecRetour
                a?.gererRetour = {
                    // The innermost layer goes first: the sheet, then a screen or thread, then the
                    // list's own search, opened group and reordering.
                    when {
                        l.nouveau.value -> { l.nouveau.value = false; true }
                        pile.value.size > 1 || ouverte.value != null -> { retourFil(); true }
                        l.rechercheOuverte.value -> { fermerRecherche(); true }
                        l.groupeOuvert.value != null -> { l.groupeOuvert.value = null; true }
                        l.reorg.value -> { l.reorg.value = false; true }
                        else -> false
                    }
                }
                onDispose { a?.gererRetour = null }
            }
            when (pile.value.last()) {
                Ecran.Serveur -> EcranServeur()
                Ecran.Reglages -> EcranReglages(section.value, remember(volets) { RetourHandler(volets, pile, ouverte) })
                // The new-message sheet takes the whole screen while it is open.
                Ecran.Liste -> if (l.nouveau.value) NouveauMessage({ l.nouveau.value = false }, { ouverte.value = it }) else {
                    val id = ouverte.value
                    val liste = @Composable {
                        ListeConvs(
                            privee, vue.value, remember(volets) { ChoisirVueHandler(volets, vue, pile, ouverte) },
                            remember(volets) { ChoisirVueHandler(volets, vue, pile, ouverte) },
                            l, { ouverte.value = it }, { if (ouverte.value == it) ouverte.value = null },
                            remember { OuvrirReglagesHandler(section, pile) }, fermerRecherche,
                            portee, barreMessages, if (volets) id else null, defilement,
                        )
                    }
                    if (volets) {
                        Row(Modifier.fillMaxSize()) {
                            Box(Modifier.width(380.dp).fillMaxHeight()) { liste() }
                            VerticalDivider(color = P.filet)
                            Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                                if (id != null) key(id) { EcranFil(id, retourFil) }
                                else Text(t("Choisissez une conversation"), color = P.textePale)
                            }
                        }
                    } else if (id != null) {
                        key(id) { EcranFil(id, retourFil) }
                    } else liste()
                }
            }
        }
        SnackbarHost(barreMessages, Modifier.align(Alignment.BottomCenter), snackbar = ComposableSingletonsApp.snackbarContent)
    }
}

/** La liste de la vue : en-tête, onglets, puis les rangées ou les résultats de recherche. */
@Composable
private fun ListeConvs(
    privee: Boolean, vue: Vue, choisir: (Vue) -> Unit, choisirDansListe: (Vue) -> Unit,
    l: EtatListe, ouvrir: (String) -> Unit, retiree: (String) -> Unit,
    reglages: (SectionReglages?) -> Unit, fermerRecherche: () -> Unit,
    portee: CoroutineScope, barreMessages: SnackbarHostState, choisie: String?, defilement: LazyListState,
) {
    val annoncer = remember(portee) { AnnoncerHandler(portee, barreMessages) }
    val cherche = l.rechercheOuverte.value
    val groupe = l.groupeOuvert.value
    if (vue == Vue.Archives) LaunchedEffect(Unit) { Depot.chargerArchives() }

    // The rows of the view. In the inbox, the pinned ones lead (nbTete of them) and the rest is
    // grouped by RegroupementAuto; an opened group shows only its members.
    val boite = Depot.boite
    val demandes = boite.filter { it.request }
    val tete = if (vue == Vue.Boite && groupe == null) Marques.head.mapNotNull { Depot.conv(it) } else emptyList()
    var nbTete = 0
    val lignes: List<LigneBoite> = when (vue) {
        Vue.Boite -> {
            val base = boite.filter { !it.request && !Marques.estDansHead(it.id) }
            if (groupe != null) {
                base.filter { RegroupementAuto.groupeActif(it) == groupe }.map { LigneBoite.Conversation(it) }
            } else {
                val epinglees = base.filter { Marques.estEpinglee(it.id) }
                    .sortedWith(SelectorComparator { Marques.epingles.indexOf(it.id) })
                val autres = base.filter { !Marques.estEpinglee(it.id) }.sortedWith(TimeDescendingComparator())
                nbTete = epinglees.size
                repartir(epinglees + autres, nbTete, System.currentTimeMillis(), RegroupementAuto::groupeActif)
            }
        }
        Vue.Favoris -> boite.filter { Marques.estFavori(it.id) }.sortedWith(FavorisComparator()).map { LigneBoite.Conversation(it) }
        Vue.Archives -> Depot.toutesArchives.map { LigneBoite.Conversation(it) }
        Vue.Privees -> Depot.privees.map { LigneBoite.Conversation(it) }
        Vue.Demandes -> emptyList()
    }

    CompositionLocalProvider(LocalAnnoncer provides annoncer) {
        Column(Modifier.fillMaxSize().background(P.fond)) {
            BarreListe(privee, vue, l, reglages, fermerRecherche)
            if (!cherche && !privee) {
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    for (v in Vue.entries) {
                        // Favorites and requests get a tab only when there are some.
                        if (v == Vue.Privees || (v == Vue.Favoris && Marques.favoris.isEmpty()) ||
                            (v == Vue.Demandes && demandes.isEmpty() && vue != v)) continue
                        Puce(actif = v == vue, permise = true, onClick = { choisir(v) }) { c ->
                            Text(t(v.titre), color = c, fontSize = 14.sp)
                        }
                    }
                }
            }
            LazyColumn(Modifier.fillMaxSize(), state = defilement) {
                if (cherche) {
                    resultats(l.filtre, privee, ouvrir)
                } else {
                    if (vue == Vue.Boite && !privee) {
                        item(key = "bandeau") { BandeauSnapchat(); CarteMiseAJour() }
                        if (Depot.services.isEmpty()) item(key = "sans-service") {
                            Row(
                                Modifier.fillMaxWidth().clickable { reglages(SectionReglages.COMPTES) }.padding(16.dp),
                                content = ComposableSingletonsApp.noServiceText,
                            )
                        }
                        if (tete.isNotEmpty()) item(key = "tete") { GrilleHead(tete, ouvrir, retiree) }
                        if (demandes.isNotEmpty() && groupe == null) item(key = "demandes") {
                            Text(
                                "${t("Demande de message")} · ${demandes.size}",
                                Modifier.fillMaxWidth().clickable { choisirDansListe(Vue.Demandes) }.padding(16.dp, 10.dp),
                                color = P.accent, fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                    if (groupe != null) item(key = "groupe") {
                        Row(
                            Modifier.fillMaxWidth().clickable { l.groupeOuvert.value = null }.padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, t("Retour"), tint = P.icone)
                            Text(titreGroupe(groupe), Modifier.padding(start = 12.dp), color = P.texteFort, fontWeight = FontWeight.Bold)
                        }
                    }
                    if (vue == Vue.Demandes) {
                        items(demandes.size, ListeItemKey({ it.id }, demandes),
                            ListeItemContentType(ListeNoContentType, demandes)) { ListeDemandeContent(demandes, ouvrir)(this, it) }
                    } else {
                        val contenu = ListeIndexedContent(lignes, nbTete, l.reorg.value, ouvrir, retiree, portee, vue, l.groupeOuvert, barreMessages, choisie)
                        items(lignes.size, ListeIndexedKey({ _, ligne -> cleLigne(ligne) }, lignes), ListeIndexedNoContentType(lignes)) {
                            contenu(this, it)
                        }
                    }
                    if (vue == Vue.Archives && Depot.archivesEnAttente) item(key = "attente") { Vide(t("Chargement des archives…")) }
                    else if (lignes.isEmpty() && tete.isEmpty() && (vue != Vue.Demandes || demandes.isEmpty())) item(key = "vide") {
                        Vide(t(when {
                            groupe != null -> "Aucune conversation dans ce groupe"
                            vue == Vue.Archives -> "Aucune conversation archivée"
                            vue == Vue.Privees -> "Aucune conversation privée : ajoutez-en par le menu d'une conversation."
                            else -> "Aucune conversation"
                        }))
                    }
                }
                item(key = "fin", content = ComposableSingletonsApp.spacer80)
            }
        }
    }
}

private fun cleLigne(ligne: LigneBoite): Any = when (ligne) {
    is LigneBoite.Conversation -> ligne.conv.id
    is LigneBoite.Rangee -> "groupe:" + ligne.groupe.cle
}

@Composable
private fun Vide(texte: String) {
    Text(texte, Modifier.fillMaxWidth().padding(32.dp), color = P.textePale, fontSize = 14.sp)
}

/** En-tête de la liste : titre et boutons, ou le champ de recherche. */
@Composable
private fun BarreListe(privee: Boolean, vue: Vue, l: EtatListe, reglages: (SectionReglages?) -> Unit, fermerRecherche: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (l.rechercheOuverte.value) {
            val focus = remember { FocusRequester() }
            LaunchedEffect(l.focaliser.value) { if (l.focaliser.value) focus.requestFocus() }
            LaunchedEffect(l.filtre.value, block = ChercherContactsAction(l.filtre.value, l.filtre))
            Box(champRond(Modifier.weight(1f)).padding(horizontal = 14.dp, vertical = 10.dp)) {
                if (l.filtre.value.isEmpty()) Text(t("Rechercher"), color = P.textePale, fontSize = 16.sp)
                BasicTextField(
                    l.filtre.value, { l.filtre.value = it },
                    Modifier.fillMaxWidth().focusRequester(focus).semantics { contentDescription = t("Rechercher") },
                    textStyle = TextStyle(color = P.texteFort, fontSize = 16.sp, fontFamily = P.police),
                    cursorBrush = SolidColor(P.accent), singleLine = true,
                )
            }
            if (l.filtre.value.isNotEmpty()) {
                IconButton(onClick = { l.filtre.value = "" }, content = ComposableSingletonsVues.iconeEffacer)
            }
            IconButton(onClick = fermerRecherche, content = ComposableSingletonsApp.closeIconTinted)
            return@Row
        }
        if (!privee) BoutonAvatarMoi(36.dp)
        Text(
            t(if (vue == Vue.Boite) "Conversations" else vue.titre), Modifier.weight(1f).padding(horizontal = 12.dp),
            color = P.texteFort, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        IconButton(onClick = { l.rechercheOuverte.value = true; l.focaliser.value = true }) {
            Icon(Icons.Filled.Search, t("Rechercher"), tint = P.icone)
        }
        if (vue == Vue.Favoris) TextButton(onClick = { l.reorg.value = !l.reorg.value }, shape = formeBouton) {
            Text(t(if (l.reorg.value) "Terminé" else "Réorganiser"), color = P.accent)
        }
        if (privee) IconButton(onClick = { Prive.verrouiller() }) { Icon(Icons.Filled.Lock, t("Verrouiller"), tint = P.icone) }
        IconButton(
            onClick = { l.nouveau.value = true }, Modifier.semantics { contentDescription = t("Nouveau message") },
            content = ComposableSingletonsVues.tuilePlus,
        )
        IconButton(onClick = { reglages(null) }) {
            CompositionLocalProvider(LocalContentColor provides P.icone,
                content = ComposableSingletonsVues.iconeReglages)
        }
    }
}

/**
 * Résultats de la recherche : les conversations dont le nom (ou l'identifiant) répond, puis les
 * personnes trouvées par les services ; en choisir une pose sa clé dans le filtre, qui propose
 * alors sa conversation, ou d'en commencer une. Enfin, la recherche d'amis Snapchat.
 */
private fun LazyListScope.resultats(filtre: MutableState<String>, privee: Boolean, ouvrir: (String) -> Unit) {
    val q = filtre.value.trim()
    if (q.isEmpty()) return
    val source = if (privee) Depot.privees else (Depot.boite + Depot.toutesArchives).distinctBy { it.id }
    val trouves = ArrayList<Item>()
    source.filter { it.id == q || nomAffiche(it).contains(q, ignoreCase = true) }.mapTo(trouves) { Item.Chat(it) }
    if (!privee && Service.prefixeDe(q) != null && trouves.none { (it as Item.Chat).conv.id == q }) {
        trouves.add(Item.Nouveau(q, nomsVus[q] ?: q))
    }
    items(trouves.size, ItemKeyAt({ if (it is Item.Chat) it.conv.id else "nouveau:" + (it as Item.Nouveau).cle }, trouves),
        ItemTypeAt(ItemsNoContentType, trouves)) { i ->
        when (val it = trouves[i]) {
            is Item.Chat -> Suggestion(nomAffiche(it.conv), it.conv.ligneApercu(), it.conv.service, it.conv, onClic = { ouvrir(it.conv.id) })
            is Item.Nouveau -> {
                val s = Service.de(it.cle)
                Suggestion(it.nom, detailPersonne(s), s, onClic = remember(it) { NouvelleConversationAction(s, it.cle, filtre) })
            }
        }
    }
    // A key in the filter (a person just chosen) shows only her row.
    if (privee || q.length < 2 || Service.prefixeDe(q) != null) return
    // People whose conversations are all private stay out, as those conversations do (a group's key is its id).
    val toutes = Depot.convs + Depot.archives
    val personnes = Depot.resultatsMeta.filter { (cle, _) ->
        val siennes = toutes.filter { it.id == cle || (!it.group && it.service.prefixe + it.number == cle) }
        siennes.isEmpty() || siennes.any { !Marques.estPrivee(it.id) }
    }
    personnes.forEach { (cle, nom) -> nomsVus[cle] = nom }
    if (personnes.isNotEmpty()) item(key = "personnes", content = ComposableSingletonsApp.peopleLabel)
    items(personnes.size, ListeItemKey({ "personne:" + it.first }, personnes),
        ListeItemContentType(ListeNoContentType, personnes)) { ListeFiltreItem(personnes, filtre)(this, it) }
    if (Depot.rechercheRepondue != q) item(key = "cherche", content = ComposableSingletonsApp.searchLabel)
    item(key = "amis", content = ComposableSingletonsApp.findFriendsTitle)
    nouveauxAmis(q)
}

/** Noms des personnes déjà trouvées, pour nommer celle dont la clé est dans le filtre. */
private val nomsVus = HashMap<String, String>()
