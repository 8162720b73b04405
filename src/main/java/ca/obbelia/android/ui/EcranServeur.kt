/*
 * Shows the pairing screen with the Obbelia server, in two steps chosen by whether
 * Depot.verifClient is null. In the first step the typed address and code are kept in local state
 * and handed to Depot.verifierClient. In the second step the verification code is shown, and the
 * user either accepts it through Depot.jumelerClient or rejects it through
 * Depot.refuserVerification. While Depot.serveurOccupe is true, every action button is disabled
 * and a spinner is shown. Any Depot.erreurServeur text appears at the bottom in either step.
 */
package ca.obbelia.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.obbelia.android.Depot
import ca.obbelia.android.t

/**
 * Le jumelage avec le serveur Obbelia : son adresse et le code à 6 chiffres qu'il affiche, puis
 * la comparaison du code de vérification. Une fois jumelé, [Depot.serveur] est posé et App montre
 * la liste.
 */
@Composable
fun EcranServeur() {
    // Read on each composition: null means no verification is pending yet, so the fields are
    // shown; otherwise its code is offered for comparison.
    val v = Depot.verifClient
    val occupe = Depot.serveurOccupe
    // Kept above the two steps, so "Non" comes back to the fields as they were typed.
    var adresse by remember { mutableStateOf("") }
    // Never holds more than 6 digits, because ChampsJumelage filters every edit before it reaches
    // this setter.
    var code by remember { mutableStateOf("") }
    // The scroll modifier comes before the padding, so the padding scrolls with the content and
    // the fields stay reachable on short screens.
    Column(
        Modifier.fillMaxSize().background(P.ecran).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The title composable picks up this content colour together with the 24 sp style provided
        // inside.
        CompositionLocalProvider(LocalContentColor provides P.texteFort) {
            ProvideTextStyle(TextStyle(fontSize = 24.sp), ComposableSingletonsReglages.titreServeurObbelia)
        }
        if (v == null) {
            Text(
                t("Dans Obbelia Parent, sur l'ordinateur : choisis le compte, puis « Jumeler un appareil ». Entre ici l'adresse et le code affichés."),
                color = P.texte, fontSize = 14.sp,
            )
            ChampsJumelage(adresse, { adresse = it }, code, { code = it })
            // It sends whatever the fields hold; the only guard is occupe, which blocks a second
            // request while one is running.
            Button(
                onClick = { Depot.verifierClient(adresse, code) }, enabled = !occupe,
                shape = formeBouton, colors = couleursBoutonPlein(), content = ComposableSingletonsReglages.texteContinuer,
            )
        } else {
            // Method references are passed, so the helper stays independent of Depot and takes
            // only the label of the "Oui" button as content.
            ConfirmerCode(t("Obbelia Parent affiche-t-il ce code de vérification ?"), v.code, occupe,
                { Text(t("Oui, c'est le même")) }, Depot::jumelerClient, Depot::refuserVerification)
        }
        // Placed after both branches, so the spinner appears under whichever step is active.
        UnInstant(occupe)
        // Only drawn when an error message is present, and it stays visible across both steps.
        Depot.erreurServeur?.let { Text(it, color = P.danger, fontSize = 14.sp) }
    }
}

/** La question de vérification, le code à comparer, puis « Oui » ([jumeler]) ou « Non » ([refuser]). */
@Composable
internal fun ConfirmerCode(
    question: String, code: String, occupe: Boolean,
    oui: @Composable RowScope.() -> Unit, jumeler: () -> Unit, refuser: () -> Unit,
) {
    Text(question, color = P.texte, fontSize = 15.sp)
    CodeAComparer(code)
    // Both buttons share the occupe flag, so neither answer can be sent twice while the server is
    // busy.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Button(
            onClick = jumeler, enabled = !occupe,
            shape = formeBouton, colors = couleursBoutonPlein(), content = oui,
        )
        OutlinedButton(onClick = refuser, enabled = !occupe, shape = formeBouton, content = ComposableSingletonsReglages.texteNon)
    }
}

/** Les deux champs du jumelage : l'adresse du serveur et son code à 6 chiffres. */
@Composable
internal fun ChampsJumelage(adresse: String, changerAdresse: (String) -> Unit, code: String, changerCode: (String) -> Unit) {
    // Each edit drops every whitespace character, then keeps at most the first 200 characters; for
    // example, typing "ab c" stores "abc".
    OutlinedTextField(
        adresse, { s -> changerAdresse(s.filterNot { it.isWhitespace() }.take(200)) },
        label = ComposableSingletonsReglages.libelleAdresse, placeholder = ComposableSingletonsReglages.exempleAdresse,
        singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        colors = couleursChamp(), modifier = Modifier.fillMaxWidth(),
    )
    // Keeps digits only, then the first six; for example, pasting "12-34 5678" stores "123456".
    OutlinedTextField(
        code, { s -> changerCode(s.filter { it.isDigit() }.take(6)) },
        label = ComposableSingletonsReglages.libelleCode,
        singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        colors = couleursChamp(), modifier = Modifier.fillMaxWidth(),
    )
}

/** Le code de vérification à comparer avec celui du serveur, en deux groupes de trois chiffres. */
@Composable
internal fun CodeAComparer(code: String) {
    // Only an exact 6-character code is split: "123456" shows as "123 456", while "12345" shows
    // unchanged.
    Text(
        if (code.length == 6) "${code.take(3)} ${code.drop(3)}" else code,
        color = P.texteFort, fontSize = 34.sp, fontWeight = FontWeight.Bold,
    )
}

/** « Un instant… » pendant qu'un échange avec un serveur est en cours. */
@Composable
internal fun UnInstant(occupe: Boolean) {
    // When not busy it composes nothing, so callers can place it unconditionally.
    if (!occupe) return
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(18.dp), color = P.accent, strokeWidth = 2.dp)
        Spacer(Modifier.width(10.dp))
        Text(t("Un instant…"), color = P.texte)
    }
}

/**
 * Reads the palette P during composition, so the button follows the current theme's accent
 * colours.
 */
@Composable
internal fun couleursBoutonPlein(): ButtonColors =
    ButtonDefaults.buttonColors(containerColor = P.accentPlein, contentColor = P.surAccent)

/**
 * Focused fields use the accent for border, label and cursor, while unfocused ones fall back to
 * the thin line and pale text colours.
 */
@Composable
private fun couleursChamp() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = P.texteFort, unfocusedTextColor = P.texteFort,
    focusedBorderColor = P.accent, unfocusedBorderColor = P.filet,
    focusedLabelColor = P.accent, unfocusedLabelColor = P.textePale,
    cursorColor = P.accent, focusedPlaceholderColor = P.textePale, unfocusedPlaceholderColor = P.textePale,
)
