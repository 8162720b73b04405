/*
 * Builds the private-list screens in Compose: a six-digit keypad, the locked entry screen, and the
 * settings dialog that turns the list on, changes its code or turns it off. The keypad collects
 * digits in its own remembered state and hands each complete code to a caller's callback, whose
 * return value becomes the message line. The entry screen and settings steps decide from the state
 * in Prive which pad or view to show. The settings keep the current step, the first code typed and
 * a pending message in remembered state, and move between steps from inside the keypad callbacks.
 */
package ca.obbelia.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import android.app.Activity
import ca.obbelia.android.Marques
import ca.obbelia.android.Prive
import ca.obbelia.android.t
import kotlinx.coroutines.delay

/*
 * Liste privée : le pavé à chiffres, l'écran verrouillé et le réglage.
 */

/**
 * Pavé à chiffres (grille 1-2-3…). [code] reçoit le code complet ; renvoie un message à afficher
 * (ou null pour aucun message). Quand [verifie] est vrai, l'attente donnée par [Prive] s'applique :
 * les chiffres sont ignorés et le message montre le décompte.
 */
@Composable
fun PaveCode(
    titre: String,
    sousTitre: String,
    verifie: Boolean,
    annuler: (() -> Unit)?,
    /** Message affiché au départ au-dessus de la grille. */
    messageInitial: String? = null,
    /** Traite le code saisi : renvoie le message à afficher, ou null pour aucun message. */
    code: (String) -> String?,
) {
    // Digits typed so far. The pad resets it to empty after each full code, so its length stays
    // from 0 to 5 between key presses.
    var saisie by remember { mutableStateOf("") }
    // messageInitial is read only when this state is first created. A later change to it does not
    // reach a pad already on screen.
    var message by remember { mutableStateOf(messageInitial) }
    // Without verification the wait stays 0, so the lock line and the key blocking never apply.
    var attente by remember { mutableLongStateOf(if (verifie) Prive.attente() else 0L) }

    // Décompte du verrou : rafraîchi chaque seconde quand le code est vérifié.
    LaunchedEffect(verifie) {
        // verifie is the effect key and does not change inside the loop. The loop runs until the
        // pad leaves the composition, which cancels it at delay, or until verifie changes and the
        // effect restarts.
        while (verifie) {
            attente = Prive.attente()
            delay(1000)
        }
    }

    // Adds one digit and submits the code once six are typed. Example: saisie "12345" plus '6'
    // gives entree "123456". saisie is cleared before the callback runs, so the callback can
    // change the step without leaving digits behind.
    fun chiffre(c: Char) {
        // While a wait is counting down, digit keys do nothing.
        if (verifie && attente > 0L) return
        if (saisie.length < 6) saisie += c
        if (saisie.length == 6) {
            val entree = saisie
            saisie = ""
            message = code(entree)
            // Reads the wait again right after the attempt. This way a lockout caused by this
            // attempt shows at once and does not wait for the next one-second tick.
            if (verifie) attente = Prive.attente()
        }
    }

    // The layout from top to bottom is: the lock icon, the titles, six dots, the message line, the
    // key grid and an optional cancel button.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(P.ecran)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Filled.Lock, contentDescription = null, tint = P.accent, modifier = Modifier.size(36.dp))
        Spacer(Modifier.height(12.dp))
        Text(titre, color = P.texteFort, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(sousTitre, color = P.textePale, fontSize = 14.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(20.dp))
        // 6 cases qui se remplissent au fil de la saisie.
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // Dot i is filled when i < saisie.length. With "12" typed, dots 0 and 1 are filled and
            // dots 2 to 5 are hollow.
            repeat(6) { i ->
                Box(
                    modifier = Modifier
                        .size(14.dp)
                        .clip(CircleShape)
                        .border(2.dp, P.accent, CircleShape)
                        .background(if (i < saisie.length) P.accent else Color.Transparent),
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        // The countdown comes before any message. With attente = 12 the line reads the wait text
        // followed by "12 s". With no wait and no message the line is empty.
        val ligne = when {
            verifie && attente > 0L -> "${t("Trop d'essais : attends")} ${attente} s"
            message != null -> message!!
            else -> ""
        }
        // The fixed 20dp height keeps the grid in the same place whether the line has text or not.
        Text(ligne, color = P.danger, fontSize = 13.sp, modifier = Modifier.height(20.dp))
        Spacer(Modifier.height(12.dp))
        // Each string is one row of keys. The leading space in " 0<" is an empty cell that keeps 0
        // under 8. '<' is the delete key.
        val lignes = listOf("123", "456", "789", " 0<")
        lignes.forEach { ligneChiffres ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                modifier = Modifier.padding(vertical = 6.dp),
            ) {
                ligneChiffres.forEach { c ->
                    Box(
                        modifier = Modifier
                            .size(width = 72.dp, height = 56.dp)
                            .clip(forme(16.dp))
                            .then(
                                if (c == ' ') {
                                    // The blank cell gets no background and no click handler, so
                                    // it only takes up space.
                                    Modifier
                                } else {
                                    (if (P.retro) Modifier.boutonTheme(16.dp)
                                    else Modifier.background(P.menu)).clickable {
                                        // '<' removes the last digit. dropLast(1) on an empty
                                        // string returns an empty string. Every other key goes
                                        // through chiffre, which applies the lock and the length
                                        // rules.
                                        if (c == '<') saisie = saisie.dropLast(1) else chiffre(c)
                                    }
                                },
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (c != ' ') {
                            // The '<' key is drawn as an erase glyph. Digits show as themselves.
                            Text(
                                if (c == '<') "⌫" else c.toString(),
                                color = P.texteFort,
                                fontSize = 22.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
            }
        }
        // When annuler is null, the pad shows no cancel button.
        if (annuler != null) {
            Spacer(Modifier.height(10.dp))
            TextButton(onClick = annuler, shape = formeBouton) { Text(t("Annuler"), color = P.menuTexte) }
        }
    }
}

/**
 * Écran de la Liste privée : un message si elle n'est pas active, le pavé tant qu'elle est
 * verrouillée, sinon l'app en mode privé.
 */
@Composable
fun EcranPrive(activite: Activity) {
    // When the list is off, only a notice and a button that closes the activity are shown.
    if (!Prive.actif) {
        Column(
            modifier = Modifier.fillMaxSize().background(P.ecran).padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(t("La Liste privée n'est pas activée."), color = P.texteFort, textAlign = TextAlign.Center)
            TextButton(onClick = { activite.finish() }, shape = formeBouton) {
                Text(t("Retour à Obbelia"), color = P.menuTexte)
            }
        }
        return
    }
    // While locked, the pad runs in verified mode, so waits apply. A correct code calls
    // deverrouiller and returns null, so no message is shown. A wrong code shows the error text.
    if (!Prive.deverrouille) {
        PaveCode(
            titre = t("Conversations privées"),
            sousTitre = t("Entre ton code"),
            verifie = true,
            annuler = { activite.finish() },
            code = { entree ->
                if (Prive.verifier(entree)) { Prive.deverrouiller(); null } else t("Code incorrect")
            },
        )
        return
    }
    // Déverrouillée : reverrouille chaque seconde dès que Prive signale l'expiration.
    LaunchedEffect(Unit) {
        // Checks once a second, after each delay, whether Prive reports expiry, and locks if so.
        // The loop ends once Prive.deverrouille reads false.
        while (Prive.deverrouille) {
            delay(1000)
            if (Prive.expiree()) Prive.verrouiller()
        }
    }
    // Once unlocked, the whole app runs with privee = true.
    App(activite, privee = true)
}

/** Étapes du réglage de la Liste privée (chacune un écran du dialogue). */
enum class EtapeReglage { NOUVEAU, CONFIRMER, ANCIEN, CHANGER, CHANGER_CONFIRMER, DESACTIVER, QUE_FAIRE, CONFIRMER_REMETTRE }

/**
 * Réglage de la Liste privée : l'activer, changer le code, la désactiver.
 */
@Composable
fun ReglagesPrive() {
    // The context is needed by poserCode and desactiver.
    val context = LocalContext.current
    // A null step means no dialog is open.
    var etape by remember { mutableStateOf<EtapeReglage?>(null) }
    // Holds the first code typed until the confirming entry matches it. It is cleared after a
    // successful save.
    var premierCode by remember { mutableStateOf("") }
    // Carries a mismatch notice into the next pad, which reads it through messageInitial.
    var message by remember { mutableStateOf<String?>(null) }
    // Read at each composition. It is used in the change-code subtitle, the footer and the step
    // that asks what to do.
    val nbPrivees = Marques.privees.size

    Groupe {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable {
                    // Tapping the row never changes the setting directly. It opens the dialog at
                    // DESACTIVER when the list is on, and at NOUVEAU when it is off.
                    if (Prive.actif) etape = EtapeReglage.DESACTIVER else etape = EtapeReglage.NOUVEAU
                }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(t("Liste privée"), color = P.texteFort, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    t("Des conversations cachées partout dans Obbelia, qu'on rouvre par l'icône « Obbelia privé » et un code à 6 chiffres. Le code reste sur cet appareil."),
                    color = P.textePale, fontSize = 13.sp,
                )
            }
            Spacer(Modifier.width(12.dp))
            // The switch takes the same branch as the row, so both routes go through a code check
            // or code creation.
            Interrupteur(Prive.actif) { if (Prive.actif) etape = EtapeReglage.DESACTIVER else etape = EtapeReglage.NOUVEAU }
        }
        if (Prive.actif) {
            HorizontalDivider(color = P.filet)
            // The change-code entry is shown only while the list is on. It starts at ANCIEN so the
            // current code is checked first.
            ChoixRangee(
                icone = Icons.Filled.Refresh,
                titre = t("Changer le code"),
                sous = "$nbPrivees ${t("conversation(s) privée(s)")}",
                gras = false,
                premiere = true,
                onClick = { etape = EtapeReglage.ANCIEN },
            )
        }
    }
    // When the list is off and, say, 3 conversations are marked, the footer says those 3 stay
    // hidden here. Otherwise it shows the general explanation.
    Text(
        if (!Prive.actif && nbPrivees > 0)
            "$nbPrivees ${t("conversation(s) rendue(s) privée(s) sur un autre appareil reste(nt) cachée(s) ici. Active la Liste privée pour les voir.")}"
        else
            t("« Rendre privée » apparaît dans le menu d'une conversation. Une conversation privée ne donne aucune notification. La vue se reverrouille en arrière-plan, ou après 1 minute sans toucher l'écran. La liste des privées est partagée par le serveur Obbelia ; le code, jamais."),
        color = P.textePale,
        fontSize = 12.sp,
    )

    // With no step set, nothing more is drawn. Dismissing the dialog sets the step back to null
    // and clears the message.
    val courante = etape ?: return
    // Les étapes du réglage se jouent dans un dialogue plein écran.
    Dialog(
        onDismissRequest = { etape = null; message = null },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(Modifier.fillMaxSize().background(P.ecran), contentAlignment = Alignment.TopStart) {
            when (courante) {
                // NOUVEAU and CHANGER share one pad. Only the title differs, and so does the
                // confirm step each one moves to.
                EtapeReglage.NOUVEAU, EtapeReglage.CHANGER -> {
                    val titre = if (courante == EtapeReglage.NOUVEAU) t("Liste privée") else t("Changer le code")
                    PaveCode(
                        titre = titre,
                        sousTitre = t("Choisis un code à 6 chiffres"),
                        verifie = false,
                        annuler = { etape = null; message = null },
                        messageInitial = message,
                        code = { c ->
                            message = null
                            premierCode = c
                            etape = if (courante == EtapeReglage.NOUVEAU) EtapeReglage.CONFIRMER else EtapeReglage.CHANGER_CONFIRMER
                            null
                        },
                    )
                }
                // Each step is in its own when branch, so moving between them creates a new pad
                // with empty digits. Example: 123456 is typed, then 123465. That mismatch goes
                // back to NOUVEAU or CHANGER, and the new pad there shows the notice through
                // messageInitial. A match saves the code with poserCode and closes the dialog.
                EtapeReglage.CONFIRMER, EtapeReglage.CHANGER_CONFIRMER -> PaveCode(
                    titre = t("Liste privée"),
                    sousTitre = t("Entre le code une 2e fois"),
                    verifie = false,
                    annuler = { etape = null },
                    code = { c ->
                        if (c != premierCode) {
                            etape = if (courante == EtapeReglage.CONFIRMER) EtapeReglage.NOUVEAU else EtapeReglage.CHANGER
                            message = t("Les deux codes diffèrent : recommence.")
                            null
                        } else {
                            Prive.poserCode(context, c)
                            premierCode = ""
                            etape = null
                            null
                        }
                    },
                )
                // Runs in verified mode, so the same waits as the locked screen apply. Only a
                // correct current code moves on to CHANGER.
                EtapeReglage.ANCIEN -> PaveCode(
                    titre = t("Changer le code"),
                    sousTitre = t("Entre le code actuel"),
                    verifie = true,
                    annuler = { etape = null },
                    code = { c ->
                        if (!Prive.verifier(c)) t("Code incorrect")
                        else { etape = EtapeReglage.CHANGER; null }
                    },
                )
                // A correct code with no marked conversations turns the list off at once. If
                // conversations are still marked, the next step asks what to do with them.
                EtapeReglage.DESACTIVER -> PaveCode(
                    titre = t("Désactiver la liste"),
                    sousTitre = t("Entre ton code"),
                    verifie = true,
                    annuler = { etape = null },
                    code = { c ->
                        if (!Prive.verifier(c)) t("Code incorrect")
                        else {
                            if (Marques.privees.isEmpty()) { Prive.desactiver(context); etape = null }
                            else etape = EtapeReglage.QUE_FAIRE
                            null
                        }
                    },
                )
                // QUE_FAIRE offers two choices. CONFIRMER_REMETTRE asks for confirmation before
                // the marks are removed. Both show the current count.
                EtapeReglage.QUE_FAIRE, EtapeReglage.CONFIRMER_REMETTRE -> Column(
                    Modifier
                        .fillMaxSize()
                        .padding(28.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
                ) {
                    Icon(Icons.Filled.Lock, contentDescription = null, tint = P.accent, modifier = Modifier.size(36.dp))
                    Text(t("Désactiver la liste"), color = P.texteFort, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "${t("Il reste des conversations privées :")} $nbPrivees. ${t("Qu'en fait-on ?")}",
                        color = P.texte,
                        textAlign = TextAlign.Center,
                    )
                    if (courante == EtapeReglage.QUE_FAIRE) {
                        // The recommended choice does not act right away. It first moves to the
                        // confirmation step.
                        BoutonAccent(t("Les remettre dans l'app (conseillé)"), { etape = EtapeReglage.CONFIRMER_REMETTRE })
                        // Keeping them private turns the list off without touching the marks. The
                        // conversations stay hidden until the list is turned on again.
                        TextButton(onClick = { Prive.desactiver(context); etape = null }, shape = formeBouton) {
                            Text(t("Les conserver en privé"), color = P.menuTexte)
                        }
                        Text(
                            t("Cachées, elles ne se verront plus avant de réactiver la Liste privée."),
                            color = P.textePale, fontSize = 12.sp, textAlign = TextAlign.Center,
                        )
                    } else {
                        BoutonAccent(t("Confirmer : elles redeviennent normales"), {
                            // The marks are returned to normal first, and the list is turned off
                            // afterwards. The dialog then closes.
                            Marques.remettrePrivees()
                            Prive.desactiver(context)
                            etape = null
                        })
                    }
                    // Closes the dialog from either step without changing anything.
                    TextButton(onClick = { etape = null }, shape = formeBouton) {
                        Text(t("Annuler"), color = P.menuTexte)
                    }
                }
            }
        }
    }
}
