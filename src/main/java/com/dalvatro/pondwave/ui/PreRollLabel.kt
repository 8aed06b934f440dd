/*
 * Shows, inside a Row, a 12 sp label that reflects whether pre-roll is armed.
 */
package com.dalvatro.pondwave.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.PreRollLabel(state: PondWaveUiState, palette: PondWaveColors) {
    // When pre-roll is not armed, the 10s pre-roll text is shown instead.
    Text(if (state.preRollArmed) "Pre-Roll Armed" else "10s Pre-Roll", color = palette.text, fontSize = 12.sp)
}
