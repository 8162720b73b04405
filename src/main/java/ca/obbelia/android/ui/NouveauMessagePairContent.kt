package ca.obbelia.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ca.obbelia.android.Service

// Ligne d'un contact (clé de service, nom) dans la liste de NouveauMessage ; en mode groupe,
// la ligne indique si le contact est déjà choisi.
@Suppress("FunctionName")
internal fun NouveauMessagePairContent(
    items: List<Pair<String, String>>,
    groupe: Boolean,
    fermer: () -> Unit,
    choix: MutableState<Choix>,
    texte: MutableState<String>,
): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val (cle, nom) = items[i]
    val service = Service.de(cle)
    val detail = if (groupe) service.court else detailPersonne(service)
    Suggestion(
        nom = nom,
        detail = detail,
        service = service,
        conv = null,
        choisi = if (groupe) choix.value.estChoisi(cle) else null,
        onClic = remember(groupe, cle, nom, service, fermer) {
            // choix and texte are not remember keys: the MutableState holders are passed, not
            // their values, so changing them never rebuilds this handler.
            nouveauMessageChoisir(groupe, cle, nom, service, choix, texte, fermer)
        },
    )
}
