/*
 * Shared LazyItemScope lambdas for a list of new-friend suggestions: a bold section title and two
 * pale status messages, one for searching and one for none found. Both status messages use 16.dp
 * by 12.dp padding and P.textePale.
 */
package ca.obbelia.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.obbelia.android.t

object ComposableSingletonsNouveau {

  /**
   * The title has more space above (22.dp) than below (6.dp), 16.dp on each side, and is drawn
   * bold at 17.sp in P.texte.
   */
  internal val titreTrouverAmis: @Composable LazyItemScope.() -> Unit = {
    Text(
      t("Trouver de nouveaux amis"),
      modifier = Modifier.padding(
        start = 16.dp,
        top = 22.dp,
        end = 16.dp,
        bottom = 6.dp,
      ),
      color = P.texte,
      fontWeight = FontWeight.Bold,
      fontSize = 17.sp,
    )
  }

  internal val texteRecherche: @Composable LazyItemScope.() -> Unit = {
    Text(
      t("Recherche…"),
      modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
      color = P.textePale,
    )
  }

  internal val texteAucunTrouve: @Composable LazyItemScope.() -> Unit = {
    Text(
      t("Personne trouvé sur Snapchat."),
      modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
      color = P.textePale,
    )
  }
}
