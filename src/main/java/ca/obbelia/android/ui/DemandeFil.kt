package ca.obbelia.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Action en attente, observable par Compose ; null si aucune. */
object DemandeFil { var action by mutableStateOf<Pair<String, String>?>(null) }
