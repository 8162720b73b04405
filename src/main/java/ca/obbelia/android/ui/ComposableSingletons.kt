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
object `ComposableSingletons$ReglagesKt` {
    /**
     * The RowScope receiver lets these lambdas fill a button's content slot. The danger colour
     * marks the choice that stops using the server.
     */
    internal val `lambda$-2122320906`: @Composable RowScope.() -> Unit = {
        Text(text = t("Ne plus l'utiliser"), color = P.danger)
    }
    internal val `lambda$-865179000`: @Composable RowScope.() -> Unit = {
        Text(text = t("Non"), color = P.danger)
    }
    internal val `lambda$1888492293`: @Composable RowScope.() -> Unit = {
        Text(text = t("Continuer"))
    }
    internal val `lambda$-1846630789`: @Composable RowScope.() -> Unit = {
        Text(text = t("Annuler"), color = P.texteFort)
    }
    internal val `lambda$2006342090`: @Composable RowScope.() -> Unit = {
        Text(text = t("Oui, jumeler"))
    }
    /**
     * There is no RowScope receiver here, so this lambda fits an icon slot. The content
     * description also goes through t(), so screen readers get the same lookup as visible labels.
     */
    internal val `lambda$1911430768`: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = t("Retour"))
    }
    internal val `lambda$-1965072263`: @Composable RowScope.() -> Unit = {
        Text(text = t("Ne plus l'utiliser"), color = P.danger)
    }
    internal val `lambda$1840885200`: @Composable () -> Unit = {
        Text(text = t("Serveur Obbelia"), fontWeight = FontWeight.Bold)
    }
    internal val `lambda$-28155365`: @Composable () -> Unit = {
        Text(text = t("Adresse du serveur"))
    }
    internal val `lambda$-1093122596`: @Composable () -> Unit = {
        Text(text = t("obbelia-….ts.net"))
    }
    internal val `lambda$-248892220`: @Composable () -> Unit = {
        Text(text = t("Code à 6 chiffres"))
    }
    /**
     * The dialog title uses P.texteFort and its body uses P.texte, which keeps the two visually
     * distinct.
     */
    internal val `lambda$-1300119040`: @Composable () -> Unit = {
        Text(text = t("Ne plus utiliser ce serveur ?"), color = P.texteFort)
    }
    internal val `lambda$-1240898303`: @Composable () -> Unit = {
        Text(text = t("Cet appareil se débranchera du serveur Obbelia. Tes services restent connectés sur le serveur ; pour revenir, il faudra jumeler de nouveau avec un nouveau code."), color = P.texte)
    }
}
