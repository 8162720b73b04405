/*
 * Holds the icon and label slots for a message-thread screen, each created once when the object
 * first loads and then passed to buttons, menus and bars as their content parameter. Each label
 * calls t inside the lambda body, so the text is resolved at every composition, not when the
 * object loads. None of the slots reads caller state, so every caller shares the same instance. No
 * call order is needed beyond the object's normal initialisation on first access.
 */
package ca.obbelia.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import ca.obbelia.android.t

// Lambdas composables sans capture de EcranFil.kt, partagées une seule fois avec une clé fixe.
@Suppress("ktlint:standard:function-naming")
object ComposableSingletonsFil {
    /**
     * Uses the auto-mirrored back arrow, so the arrow flips direction in right-to-left layouts.
     */
    internal val iconeRetour: @Composable () -> Unit =
        composableLambdaInstance(784720730, false) @Composable {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                t("Retour"),
            )
        } as @Composable () -> Unit

    /**
     * Vertical three-dot icon. Its only argument besides the image is the spoken label, so its
     * colour follows the caller's content colour.
     */
    internal val iconePlus: @Composable () -> Unit =
        composableLambdaInstance(1715229097, false) @Composable {
            Icon(
                Icons.Filled.MoreVert,
                t("Plus"),
            )
        } as @Composable () -> Unit

    // Receiver (RowScope) lambdas are plain lambdas: composableLambdaInstance's object has no
    // receiver form on this runtime, so casting it to one fails when the object loads.
    internal val texteMessagesPlusAnciens: @Composable RowScope.() -> Unit =
        {
            Text(
                t("Messages plus anciens"),
                color = P.accent,
            )
        }

    /**
     * The explicit tint pins this icon to P.icone. Without it, Icon would take LocalContentColor
     * from the surrounding button.
     */
    internal val iconeCopierTexte: @Composable () -> Unit =
        composableLambdaInstance(1053419897, false) @Composable {
            Icon(
                Icones.copier,
                t("Copier le texte"),
                tint = P.icone,
            )
        } as @Composable () -> Unit

    internal val emojiCopierLien: @Composable () -> Unit =
        composableLambdaInstance(619456216, false) @Composable {
            // A text emoji stands in for an icon here. Text has no contentDescription parameter,
            // so the semantics modifier carries the accessibility label instead. At 20.sp its size
            // scales with the user's font setting, unlike a dp-sized icon.
            Text(
                "🔗",
                modifier = Modifier.semantics { contentDescription = t("Copier le lien") },
                fontSize = 20.sp,
            )
        } as @Composable () -> Unit

    /**
     * Only this label and texteMessagesPlusAnciens set P.accent. texteAccepter and texteIgnorer
     * inherit the enclosing button's content colour.
     */
    internal val texteRetirer: @Composable RowScope.() -> Unit =
        {
            Text(
                t("Retirer"),
                color = P.accent,
            )
        }

    /**
     * A plain RowScope lambda, so a new lambda object is not wrapped in a composableLambdaInstance
     * key. It is still created only once, as the object's field.
     */
    internal val texteAccepter: @Composable RowScope.() -> Unit =
        {
            Text(
                t("Accepter"),
            )
        }

    internal val texteIgnorer: @Composable RowScope.() -> Unit =
        {
            Text(
                t("Ignorer"),
            )
        }

    // --- Libellés et icônes du sélecteur de source ---

    internal val textePhotosVideos: @Composable () -> Unit =
        composableLambdaInstance(1546142756, false) @Composable {
            // Each source option pairs a label with the icon defined just after it.
            Text(
                t("Photos et vidéos"),
            )
        } as @Composable () -> Unit

    internal val iconeImages: @Composable () -> Unit =
        composableLambdaInstance(-1561294719, false) @Composable {
            // A null contentDescription keeps screen readers from announcing the choice twice,
            // since the adjacent label already names it.
            Icon(
                Icones.images,
                contentDescription = null,
            )
        } as @Composable () -> Unit

    internal val texteAppareilPhoto: @Composable () -> Unit =
        composableLambdaInstance(-1589882803, false) @Composable {
            Text(
                t("Appareil photo"),
            )
        } as @Composable () -> Unit

    internal val iconePhoto: @Composable () -> Unit =
        composableLambdaInstance(1459941738, false) @Composable {
            Icon(
                Icones.photo,
                contentDescription = null,
            )
        } as @Composable () -> Unit

    internal val texteVideo: @Composable () -> Unit =
        composableLambdaInstance(-516028759, false) @Composable {
            Text(
                t("Vidéo"),
            )
        } as @Composable () -> Unit

    internal val iconeVideo: @Composable () -> Unit =
        composableLambdaInstance(613825222, false) @Composable {
            Icon(
                Icones.video,
                contentDescription = null,
            )
        } as @Composable () -> Unit

    internal val texteFichier: @Composable () -> Unit =
        composableLambdaInstance(1785306540, false) @Composable {
            Text(
                t("Fichier"),
            )
        } as @Composable () -> Unit

    internal val iconeFichier: @Composable () -> Unit =
        composableLambdaInstance(540163785, false) @Composable {
            Icon(
                Icones.fichier,
                contentDescription = null,
            )
        } as @Composable () -> Unit

    /**
     * This differs from iconeFermer only in its fixed P.icone tint. Pick this one where the close
     * icon must not take the container's content colour.
     */
    internal val iconeFermerTeintee: @Composable () -> Unit =
        composableLambdaInstance(-1458731240, false) @Composable {
            Icon(
                Icons.Filled.Close,
                t("Fermer"),
                tint = P.icone,
            )
        } as @Composable () -> Unit

    /**
     * Untinted close icon that follows whatever content colour the surrounding component provides.
     */
    internal val iconeFermer: @Composable () -> Unit =
        composableLambdaInstance(-1956372576, false) @Composable {
            Icon(
                Icons.Filled.Close,
                t("Fermer"),
            )
        } as @Composable () -> Unit

    /**
     * Bold title text. Its size and colour still come from the ambient text style and content
     * colour.
     */
    internal val titreMedias: @Composable () -> Unit =
        composableLambdaInstance(517371648, false) @Composable {
            Text(
                t("Médias"),
                fontWeight = FontWeight.Bold,
            )
        } as @Composable () -> Unit
}
