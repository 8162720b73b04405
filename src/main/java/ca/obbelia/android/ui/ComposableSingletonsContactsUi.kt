/*
 * Fixed text slots for a contacts-access prompt are held once in an object so the same lambdas are
 * reused: a title, a body saying contacts stay on the phone, and three button labels.
 */
package ca.obbelia.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ca.obbelia.android.t

@Suppress("ktlint")
object ComposableSingletonsContactsUi {
    internal val contactsAccessTitle: @Composable () -> Unit = {
        Text(t("Accès aux contacts"), color = P.texteFort)
    }

    internal val contactsExplanation: @Composable () -> Unit = {
        Text(
            t("Obbelia peut montrer les photos de tes contacts et les proposer dans « Nouveau message ». Tes contacts restent sur ce téléphone : ils ne sont jamais envoyés au serveur ni aux services."),
            color = P.texte,
        )
    }

    /**
     * The RowScope receivers match button content slots; Continuer and Paramètres use the accent
     * color, while Plus tard uses the stronger text color.
     */
    internal val continueButton: @Composable RowScope.() -> Unit = {
        Text(t("Continuer"), color = P.accent)
    }

    internal val laterButton: @Composable RowScope.() -> Unit = {
        Text(t("Plus tard"), color = P.texteFort)
    }

    internal val settingsButton: @Composable RowScope.() -> Unit = {
        Text(t("Paramètres"), color = P.accent)
    }
}
