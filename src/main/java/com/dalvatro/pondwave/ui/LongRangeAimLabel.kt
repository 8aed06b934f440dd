/*
 * Shows, inside a Row, a 12 sp accent-colored label that names the current aim mode.
 */
package com.dalvatro.pondwave.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.LongRangeAimLabel(state: PondWaveUiState, palette: PondWaveColors) {
    // When longRangeAim is false, the chorus wording is shown instead.
    Text(if (state.longRangeAim) "Long-Range Aim" else "360° Chorus", color = palette.accent, fontSize = 12.sp)
}
