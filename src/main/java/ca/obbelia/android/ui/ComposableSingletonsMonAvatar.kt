/*
 * Shared avatar lambdas that take no parameters. The two previews call AvatarMoi at 36.dp with the
 * mode string fichier or initiale, and iconePersonne draws a fixed 26.dp person icon.
 */
package ca.obbelia.android.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ca.obbelia.android.Marques

object ComposableSingletonsMonAvatar {

  internal val iconePersonne: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Person,
      contentDescription = null,
      modifier = Modifier.size(26.dp),
      tint = P.icone,
    )
  }

  internal val apercuFichier: @Composable () -> Unit = {
    if (Marques.avatarFichier != null) {
      AvatarMoi(
        36.dp,
        "fichier",
      )
    } else {
      Icon(
        imageVector = Icons.Filled.AccountCircle,
        contentDescription = null,
        modifier = Modifier.size(26.dp),
        tint = P.icone,
      )
    }
  }

  internal val apercuInitiale: @Composable () -> Unit = {
    AvatarMoi(
      36.dp,
      "initiale",
    )
  }
}
