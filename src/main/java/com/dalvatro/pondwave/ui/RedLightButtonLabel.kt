/*
 * Produces the red-light button label, which shows "Red ON" while state.redLightMode is true and
 * "Red-Light" otherwise.
 */
package com.dalvatro.pondwave.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.RedLightButtonLabel(
    state: PondWaveUiState,
) {
    // No colour is set, so the text takes the content colour of the enclosing button.
    Text(text = if (state.redLightMode) "Red ON" else "Red-Light", fontSize = 12.sp)
}
