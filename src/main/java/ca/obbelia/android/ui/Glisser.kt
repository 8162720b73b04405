/*
 * Builds a conversation row that can be swiped left or right to run the action picked for each
 * direction, plus the picker for those actions. RangeeGlissable loads the choices from Gestes and
 * wraps the row in a SwipeToDismissBox. It hands a finished swipe to agir, which archives, asks to
 * delete or opens the reply, then always springs the row back. dismissContent draws the coloured
 * strip that grows under the finger, using apparence for colour and icon and possible to grey out
 * actions the conversation refuses. ChoixGestes and ChoixUnGeste reuse apparence and nomGeste, so
 * the picker shows the same look as the row.
 */
package ca.obbelia.android.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.obbelia.android.ActionGeste
import ca.obbelia.android.Conv
import ca.obbelia.android.Depot
import ca.obbelia.android.Gestes
import ca.obbelia.android.peutArchiver
import ca.obbelia.android.peutSupprimer
import ca.obbelia.android.refusArchiverSupprimer
import ca.obbelia.android.texteSuppression
import ca.obbelia.android.t
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Reply arrow drawn on a 24 by 24 viewport; autoMirror flips it in right-to-left layouts. It is
 * built lazily on first use and then shared by every row.
 */
private val iconeRepondre: ImageVector by lazy {
    ImageVector.Builder("reply", 24.dp, 24.dp, 24f, 24f, autoMirror = true)
        .addPath(
            addPathNodes("M10,9V5l-7,7 7,7v-4.1c5,0 8.5,1.6 11,5.1 -1,-5 -4,-10 -11,-11z"),
            fill = SolidColor(Color.Black),
        ).build()
}

/**
 * Tells whether the conversation allows the action: archive and delete depend on its flags, while
 * reply and nothing are always possible. It only picks the greyed look; agir checks the flags
 * again itself.
 */
private fun possible(geste: ActionGeste, conv: Conv) = when (geste) {
    ActionGeste.ARCHIVER -> conv.peutArchiver
    ActionGeste.SUPPRIMER -> conv.peutSupprimer
    else -> true
}

/**
 * Wraps contenu in a swipeable row when actif is true and at least one direction has an action;
 * otherwise contenu is drawn as is and no swipe state is created. retiree receives the
 * conversation id when the row leaves the list, and annoncer shows a message with an optional undo
 * callback.
 */
@Composable
fun RangeeGlissable(
    c: Conv,
    actif: Boolean,
    ouvrir: () -> Unit,
    retiree: (String) -> Unit,
    annoncer: (String, (() -> Unit)?) -> Unit,
    dansArchives: Boolean = false,
    contenu: @Composable () -> Unit,
) {
    val context = LocalContext.current
    // Loads the saved choices once for this place in the composition; the result is discarded and
    // the choices are read from Gestes just below.
    remember { Gestes.charger(context) }
    val droite = Gestes.droite
    val gauche = Gestes.gauche
    if (!actif || (droite == ActionGeste.RIEN && gauche == ActionGeste.RIEN)) {
        contenu()
        return
    }
    val scope = rememberCoroutineScope()
    val haptique = LocalHapticFeedback.current
    val densite = LocalDensity.current
    var confirmerSupp by remember { mutableStateOf(false) }
    // Dismissal needs the drag to pass 38 percent of the row's full travel, e.g. 152 px on a 400
    // px row. Keyed on the conversation id and dansArchives, so a recycled row or a switch between
    // lists starts settled.
    val etat = remember(c.id, dansArchives) {
        SwipeToDismissBoxState(SwipeToDismissBoxValue.Settled, densite) { it * 0.38f }
    }
    // Set once the row has really been swiped, so that a dismissal is only acted on after a swipe
    var aEteActive by remember(c.id, dansArchives) { mutableStateOf(false) }
    // Any move away from Settled marks a real swipe, because dismissDirection changes as soon as
    // the drag starts.
    LaunchedEffect(etat) {
        snapshotFlow { etat.dismissDirection }
            .collect { if (it != SwipeToDismissBoxValue.Settled) aEteActive = true }
    }
    // One haptic tick each time the target moves past the threshold; falling back to Settled gives
    // none.
    LaunchedEffect(etat) {
        snapshotFlow { etat.targetValue }
            .collect { cible ->
                if (cible != SwipeToDismissBoxValue.Settled) haptique.performHapticFeedback(HapticFeedbackType.Confirm)
            }
    }
    // Each direction is enabled only when an action is chosen for it, so a side set to nothing
    // cannot be dragged. A dismissal without a recorded swipe only resets the row.
    SwipeToDismissBox(
        state = etat,
        modifier = Modifier,
        backgroundContent = { dismissContent(droite, gauche, c, dansArchives, densite, etat) },
        enableDismissFromStartToEnd = droite != ActionGeste.RIEN,
        enableDismissFromEndToStart = gauche != ActionGeste.RIEN,
        onDismiss = { valeur ->
            if (aEteActive) {
                // Cleared before acting, so a later dismiss with no new swipe only resets the row.
                aEteActive = false
                when (valeur) {
                    SwipeToDismissBoxValue.StartToEnd ->
                        agir(c, ouvrir, annoncer, dansArchives, retiree, scope, etat, { confirmerSupp = it }, droite)
                    SwipeToDismissBoxValue.EndToStart ->
                        agir(c, ouvrir, annoncer, dansArchives, retiree, scope, etat, { confirmerSupp = it }, gauche)
                    SwipeToDismissBoxValue.Settled -> {}
                }
            } else remettre(scope, etat)
        },
    ) { contenu() }

    // The dialog is drawn outside the swipe box and stays up after the row has sprung back; both
    // of its buttons close it.
    if (confirmerSupp) {
        ConfirmerSuppression(c, { confirmerSupp = false }, retiree)
    }
}

@Composable
private fun dismissContent(
    droite: ActionGeste,
    gauche: ActionGeste,
    conv: Conv,
    dansArchives: Boolean,
    densite: Density,
    etat: SwipeToDismissBoxState,
) {
    // Action for the side being dragged; it is null while settled, so nothing is drawn.
    val geste = when (etat.dismissDirection) {
        SwipeToDismissBoxValue.StartToEnd -> droite
        SwipeToDismissBoxValue.EndToStart -> gauche
        SwipeToDismissBoxValue.Settled -> null
    }
    // requireOffset throws until the state has an offset, so that case counts as zero. The
    // absolute value gives the strip's width in pixels for either direction.
    val decalage = abs(runCatching { etat.requireOffset() }.getOrDefault(0f))
    // The icon grows to 1.2 once release would dismiss. This is called before the early return so
    // the animation keeps its state while the strip is hidden; P.sec switches to an instant
    // change.
    val echelle by animateFloatAsState(
        if (etat.targetValue != SwipeToDismissBoxValue.Settled) 1.2f else 1f,
        if (P.sec) snap() else spring(),
        label = "echelle",
    )
    // Nothing to show for an unset side or before the drag has moved.
    if (geste == null || geste == ActionGeste.RIEN || decalage <= 0f) return
    // A start-to-end drag uncovers the start side, so the strip and icon sit there.
    val aGauche = etat.dismissDirection == SwipeToDismissBoxValue.StartToEnd
    val ok = possible(geste, conv)
    val (couleur, icone, teinteIcone) = apparence(geste, dansArchives, ok)
    Box(Modifier.fillMaxSize(), contentAlignment = if (aGauche) Alignment.CenterStart else Alignment.CenterEnd) {
        // Strip as wide as the drag offset, rounded, with 2 dp gaps above and below.
        Box(
            Modifier.fillMaxHeight().width(with(densite) { decalage.toDp() }).padding(vertical = 2.dp, horizontal = 0.dp)
                .clip(forme(12.dp))
                .background(couleur),
            contentAlignment = if (aGauche) Alignment.CenterStart else Alignment.CenterEnd,
        ) {
            // Unbounded wrapContentWidth keeps the icon slot 72 dp wide even when the strip is
            // narrower. Anchored to the screen-side edge, the icon is revealed as the drag grows
            // rather than squeezed.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier.wrapContentWidth(
                    if (aGauche) Alignment.Start else Alignment.End,
                    unbounded = true,
                ).width(72.dp),
            ) {
                Icon(
                    imageVector = icone,
                    contentDescription = null,
                    modifier = Modifier.size(26.dp).graphicsLayer { scaleX = echelle; scaleY = echelle },
                    tint = teinteIcone,
                )
            }
        }
    }
}

/**
 * Animates the row back to Settled on the composition's scope, because reset suspends.
 */
private fun remettre(scope: CoroutineScope, etat: SwipeToDismissBoxState) {
    scope.launch { etat.reset() }
}

/**
 * Runs the chosen action for a finished swipe. A refusal shows the conversation's own reason, or
 * an empty message if it has none, with no undo.
 */
private fun agir(
    c: Conv,
    ouvrir: () -> Unit,
    annoncer: (String, (() -> Unit)?) -> Unit,
    dansArchives: Boolean,
    retiree: (String) -> Unit,
    scope: CoroutineScope,
    etat: SwipeToDismissBoxState,
    confirmerSupp: (Boolean) -> Unit,
    geste: ActionGeste,
) {
    when (geste) {
        ActionGeste.ARCHIVER -> if (!c.peutArchiver) {
            annoncer(c.refusArchiverSupprimer ?: "", null)
        } else {
            // Toggles: archives from the main list and unarchives from the archives. The row
            // leaves the current list at once, and the undo callback passes the opposite flag,
            // restoring the earlier state.
            Depot.archiver(c.id, !dansArchives)
            retiree(c.id)
            annoncer(t(if (dansArchives) "Conversation désarchivée" else "Conversation archivée")) {
                Depot.archiver(c.id, dansArchives)
            }
        }
        ActionGeste.SUPPRIMER -> if (!c.peutSupprimer) {
            annoncer(c.refusArchiverSupprimer ?: "", null)
        } else {
            // Deletion waits for the dialog; nothing is removed yet.
            confirmerSupp(true)
        }
        ActionGeste.REPONDRE -> {
            // The conversation id is stored in Gestes before ouvrir is called.
            Gestes.clavierPour = c.id
            ouvrir()
        }
        ActionGeste.RIEN -> Unit
    }
    // Every branch ends here, so the row slides back whatever happened, including after a refusal
    // or while the dialog is open.
    remettre(scope, etat)
}

/**
 * Returns background colour, icon and icon tint for an action. A refused archive or delete gets
 * the grey atteinte background, and P.ega picks the darker grey and a black icon on an allowed
 * archive. Inside the archives, the archive action shows the unarchive icon.
 */
@Composable
private fun apparence(geste: ActionGeste, archivee: Boolean, ok: Boolean): Triple<Color, ImageVector, Color> {
    // Shown when the action is not allowed for this conversation
    val atteinte = if (P.ega) Color(0xFF555555) else Color(0xFF8E8E93)
    return when (geste) {
        ActionGeste.ARCHIVER -> Triple(
            if (ok) P.succes else atteinte,
            if (archivee) Icones.desarchiver else Icones.archive,
            if (ok && P.ega) Color.Black else Color.White,
        )
        ActionGeste.SUPPRIMER -> Triple(if (ok) P.danger else atteinte, Icons.Filled.Delete, Color.White)
        ActionGeste.REPONDRE -> Triple(P.accentPlein, iconeRepondre, P.surAccent)
        ActionGeste.RIEN -> Triple(Color.Transparent, Icons.Filled.Close, Color.Transparent)
    }
}

/**
 * Asks before deleting. Confirm closes the dialog first, then deletes through Depot and reports
 * the id to retiree; cancel or tapping outside only closes it.
 */
@Composable
private fun ConfirmerSuppression(conv: Conv, fermer: () -> Unit, retiree: (String) -> Unit) {
    AlertDialog(
        onDismissRequest = fermer,
        containerColor = P.menu,
        confirmButton = {
            TextButton(
                onClick = {
                    fermer()
                    Depot.supprimer(conv.id)
                    retiree(conv.id)
                },
                shape = formeBouton,
            ) {
                Text(t("Supprimer"), color = P.danger)
            }
        },
        dismissButton = {
            TextButton(onClick = fermer, shape = formeBouton) {
                Text(t("Annuler"), color = P.texte)
            }
        },
        title = { Text(t("Supprimer la conversation ?"), color = P.texteFort) },
        text = { Text(conv.texteSuppression, color = P.texte) },
    )
}

/**
 * Picker for both swipe directions; tapping an entry passes it to Gestes.choisirDroite or
 * Gestes.choisirGauche.
 */
@Composable
fun ChoixGestes() {
    val context = LocalContext.current
    remember { Gestes.charger(context) }
    Text(t("Glisser vers la droite"), color = P.textePale, fontSize = 13.sp)
    ChoixUnGeste(Gestes.droite, Gestes::choisirDroite)
    Text(t("Glisser vers la gauche"), color = P.textePale, fontSize = 13.sp)
    ChoixUnGeste(Gestes.gauche, Gestes::choisirGauche)
}

@Composable
private fun ChoixUnGeste(geste: ActionGeste, choisir: (ActionGeste) -> Unit) {
    Groupe {
        Row(
            modifier = Modifier.fillMaxWidth().padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One equal-width cell per ActionGeste entry, with the current one highlighted in
            // P.choisi.
            for (g in ActionGeste.entries) {
                val actuel = g == geste
                val aApparence = g != ActionGeste.RIEN
                // Actions other than nothing use the allowed, non-archived look, so the picker
                // matches the row. Nothing gets a close icon on a transparent circle with a pale
                // tint.
                val (couleur, icone, teinte) = if (aApparence) {
                    apparence(g, archivee = false, ok = true)
                } else Triple(P.choisi, Icons.Filled.Close, P.texteFort)
                val fond = if (aApparence) couleur else Color.Transparent
                val teinteIcone = if (aApparence) teinte else P.textePale
                Column(
                    modifier = Modifier.weight(1f).clip(forme(12.dp)).background(if (actuel) P.choisi else Color.Transparent)
                        .clickable { choisir(g) }
                        .padding(vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        Modifier.size(34.dp).clip(formeRonde).background(fond),
                        contentAlignment = Alignment.Center,
                    ) { Icon(icone, null, Modifier.size(20.dp), tint = teinteIcone) }
                    Text(
                        nomGeste(g),
                        color = if (actuel) P.texteFort else P.texte,
                        fontSize = 13.sp,
                        fontWeight = if (actuel) FontWeight.Bold else FontWeight.Normal,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * Localized label for each action, shown under its icon in the picker.
 */
private fun nomGeste(g: ActionGeste): String = when (g) {
    ActionGeste.RIEN -> t("Rien")
    ActionGeste.ARCHIVER -> t("Archiver")
    ActionGeste.SUPPRIMER -> t("Supprimer")
    ActionGeste.REPONDRE -> t("Répondre")
}
