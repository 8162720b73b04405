/*
 * Row-slot content for a cancel button: translated "Annuler" label in the regular text colour.
 */
package ca.obbelia.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ca.obbelia.android.t

val sourdineCancelButton: @Composable RowScope.() -> Unit = { Text(t("Annuler"), color = P.texte) }
