/*
 * Renders state.selectedState unchanged as 12 sp accent-coloured text; because it is a RowScope
 * extension, it can only be called inside a Row.
 */
package com.dalvatro.pondwave.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.SelectedStateLabel(
    state: PondWaveUiState,
    palette: PondWaveColors,
) {
    Text(text = state.selectedState, color = palette.accent, fontSize = 12.sp)
}
