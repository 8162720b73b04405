/*
 * Holds fixed Compose content for the settings screens as fields of a single object, so each
 * lambda is created once and callers reuse the same instance. Every string passes through t before
 * it is shown, and colours come from P. Lambdas with a RowScope receiver fit row-based slots such
 * as button content; the others take no receiver and fit plain slots such as titles, labels or
 * icons.
 */
package ca.obbelia.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import ca.obbelia.android.t

/**
 * Contenus composables partagés par les écrans de réglages (boutons, titres, libellés de champs).
 */
object ComposableSingletonsReglages {
    /**
     * Renders the same text and colour as texteConfirmerNePlusUtiliser, but the two are separate
     * values, so editing one leaves the other unchanged.
     */
    internal val texteNePlusUtiliser: @Composable RowScope.() -> Unit = {
        Text(text = t("Ne plus l'utiliser"), color = P.danger)
    }
    internal val texteNon: @Composable RowScope.() -> Unit = {
        Text(text = t("Non"), color = P.danger)
    }
    internal val texteContinuer: @Composable RowScope.() -> Unit = {
        Text(text = t("Continuer"))
    }
    internal val texteAnnuler: @Composable RowScope.() -> Unit = {
        Text(text = t("Annuler"), color = P.texteFort)
    }
    internal val texteOuiJumeler: @Composable RowScope.() -> Unit = {
        Text(text = t("Oui, jumeler"))
    }
    internal val iconeRetour: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = t("Retour"))
    }
    internal val texteConfirmerNePlusUtiliser: @Composable RowScope.() -> Unit = {
        Text(text = t("Ne plus l'utiliser"), color = P.danger)
    }
    internal val titreServeurObbelia: @Composable () -> Unit = {
        Text(text = t("Serveur Obbelia"), fontWeight = FontWeight.Bold)
    }
    internal val libelleAdresse: @Composable () -> Unit = {
        Text(text = t("Adresse du serveur"))
    }
    internal val exempleAdresse: @Composable () -> Unit = {
        Text(text = t("obbelia-….ts.net"))
    }
    /**
     * This is only a label; nothing here limits or checks what is typed into the field.
     */
    internal val libelleCode: @Composable () -> Unit = {
        Text(text = t("Code à 6 chiffres"))
    }
    internal val titreNePlusUtiliser: @Composable () -> Unit = {
        Text(text = t("Ne plus utiliser ce serveur ?"), color = P.texteFort)
    }
    /**
     * The title above uses P.texteFort while this body uses P.texte, so the two lines can differ
     * in weight of colour.
     */
    internal val explicationNePlusUtiliser: @Composable () -> Unit = {
        Text(text = t("Cet appareil se débranchera du serveur Obbelia. Tes services restent connectés sur le serveur ; pour revenir, il faudra jumeler de nouveau avec un nouveau code."), color = P.texte)
    }
}
