package ca.obbelia.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ca.obbelia.android.Conv
import ca.obbelia.android.nomAffiche
import ca.obbelia.android.t

// Ligne d'une conversation existante dans la liste de NouveauMessage.
@Suppress("FunctionName")
internal fun NouveauMessageConvContent(
    items: List<Conv>,
    fermer: () -> Unit,
    ouvrir: (String) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val c = items[i]
    val nom = nomAffiche(c).ifEmpty { t("Sans nom") }
    Suggestion(
        nom = nom,
        detail = c.service.titre,
        service = c.service,
        conv = c,
        onClic = remember(fermer, ouvrir, c) { nouveauMessageOuvrir(ouvrir, c, fermer) },
    )
}
