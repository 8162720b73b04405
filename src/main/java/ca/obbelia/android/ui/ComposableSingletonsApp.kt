/*
 * Holds fixed composable lambdas as properties of a singleton object, so each is built once and
 * the same instance is reused wherever it is passed as slot content. The receiver type decides
 * where each lambda can go: LazyItemScope lambdas are lazy-list items, RowScope ones sit in a row,
 * plain ones fit icon or title slots, and the snackbar lambda takes the SnackbarData it must show.
 */
package ca.obbelia.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ca.obbelia.android.t

@Suppress("ktlint")
object ComposableSingletonsApp {
    /**
     * The SnackbarData from the host goes straight to Snackbar, so message and action text come
     * from the caller; only the 12 dp shape and colors are fixed here.
     */
    internal val snackbarContent: @Composable (SnackbarData) -> Unit = { d ->
        Snackbar(d, shape = forme(12.dp), containerColor = P.menu, contentColor = P.texteFort, actionColor = P.accent)
    }

    internal val findFriendsTitle: @Composable LazyItemScope.() -> Unit = {
        TitreSectionSnap(t("Trouver des amis·es"))
    }

    internal val peopleLabel: @Composable LazyItemScope.() -> Unit = {
        Text(t("Personnes"), Modifier.padding(start = 16.dp, top = 14.dp, bottom = 4.dp), color = P.textePale, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }

    internal val searchLabel: @Composable LazyItemScope.() -> Unit = {
        Text(t("Recherche…"), Modifier.padding(start = 16.dp, top = 8.dp), color = P.textePale)
    }

    /**
     * As a list item this adds an 80 dp square of empty space, which gives 80 dp of blank height
     * in a vertical list.
     */
    internal val spacer80: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.size(80.dp))
    }

    internal val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, t("Fermer"))
    }

    internal val newMessageTitle: @Composable () -> Unit = {
        Text(t("Nouveau message"), fontWeight = FontWeight.Bold)
    }

    internal val closeIconTinted: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, t("Fermer"), tint = P.icone)
    }

    /**
     * Modifier.weight needs the RowScope receiver; with weight 1f the long text takes the row's
     * leftover width and wraps instead of pushing sibling items out.
     */
    internal val noServiceText: @Composable RowScope.() -> Unit = {
        Text(t("Aucun service n'est connecté sur ton serveur Obbelia. Connecte-les sur le serveur."), Modifier.weight(1f), color = P.texteFort)
    }
}
