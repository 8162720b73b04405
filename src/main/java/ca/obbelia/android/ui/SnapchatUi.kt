/*
 * Draws the Snapchat parts of the UI: a small experimental badge, a status card and a warning
 * banner. The card and the banner both read Snapchat.blocage on each composition. When it is
 * non-null, the card replaces the service state text with the block line in the danger colour and
 * changes its footer advice, and the banner appears with the same reconnect request. The badge and
 * the banner share the yellow-and-ink look and use square corners when P.retro is set.
 */
package ca.obbelia.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.obbelia.android.Depot
import ca.obbelia.android.Service
import ca.obbelia.android.Snapchat
import ca.obbelia.android.t

/** Jaune « expérimental ». */
private val JAUNE = JAUNE_SNAP
/**
 * Ink colour used for the border and text of both the badge and the banner.
 */
private val ENCRE = ENCRE_SNAP

/** Petit badge « Expérimental », jaune cerclé d'encre. */
@Composable
fun BadgeExperimental() {
    // The corner radius is 0dp when P.retro is true and 6dp otherwise; the same shape f is passed
    // to both clip and border, so the outline follows the clipped corners.
    val f = forme(if (P.retro) 0.dp else 6.dp)
    // Modifier order matters: clipping before background keeps the yellow inside the shape, and
    // padding last puts the space inside the border.
    Text(
        t("Expérimental"),
        modifier = Modifier
            .clip(f)
            .background(JAUNE)
            .border(1.dp, ENCRE, f)
            .padding(horizontal = 6.dp, vertical = 1.dp),
        color = ENCRE, fontSize = 10.sp, fontWeight = FontWeight.Bold,
    )
}

/**
 * Carte Snapchat : l'état du service, ou la ligne du blocage s'il y en a un.
 * La connexion du compte, elle, se fait dans Obbelia Parent, sur l'ordinateur.
 */
@Composable
fun CarteSnapchat() {
    // Both values are read at composition; when a block is present, it takes priority over the
    // service state in the text below.
    val etat = Depot.etat(Service.SNAPCHAT)
    val blocage = Snapchat.blocage
    Column(
        carte(Modifier.fillMaxWidth(), rayon = 16.dp).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                painterResource(iconeService(Service.SNAPCHAT)), null,
                Modifier.size(32.dp).clip(formeLogo(32.dp)),
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Snapchat", color = P.texteFort, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    BadgeExperimental()
                }
                // For example, with a block present its ligne is shown in P.danger; with none,
                // etat.texte is shown in P.texte.
                Text(
                    blocage?.ligne ?: etat.texte,
                    color = if (blocage != null) P.danger else P.texte, fontSize = 13.sp,
                )
            }
        }
        // The footer advice follows the same null check: a reconnect request when blocked,
        // otherwise where the account gets connected.
        Text(
            if (blocage != null) t("Demande à ton parent de reconnecter le compte dans Obbelia Parent.")
            else t("Le compte se connecte dans Obbelia Parent, sur l'ordinateur ; ce téléphone passe par lui."),
            color = P.textePale, fontSize = 13.sp,
        )
    }
}

/** Bandeau affiché seulement quand Snapchat est bloqué : la ligne du blocage
 * et la marche à suivre. */
@Composable
fun BandeauSnapchat() {
    // The Elvis return leaves the composable with nothing emitted when there is no block, so
    // callers can place the banner unconditionally.
    val blocage = Snapchat.blocage ?: return
    val f = forme(if (P.retro) 0.dp else 12.dp)
    // The first padding is an outer margin outside the yellow box; the second, after the border,
    // is the inner spacing around the texts.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)
            .clip(f).background(JAUNE).border(1.dp, ENCRE, f)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(blocage.ligne, color = ENCRE, fontSize = 13.sp)
        Text(
            t("Demande à ton parent de reconnecter le compte dans Obbelia Parent."),
            color = ENCRE, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        )
    }
}
