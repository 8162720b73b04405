package ca.obbelia.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Empty placeholder contents for the two slots of the screen.
val retroEmpty: @Composable () -> Unit = { }
/**
 * RowScope receiver lets this fill row-content slots, like button labels.
 */
val retroRowItem: @Composable RowScope.() -> Unit = { }
