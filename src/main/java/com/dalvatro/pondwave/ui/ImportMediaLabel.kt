/*
 * Shows a fixed Import Media label, 12 sp in the palette text color, and reads no UI state.
 */
package com.dalvatro.pondwave.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.ImportMediaLabel(palette: PondWaveColors) {
    Text("Import Media", color = palette.text, fontSize = 12.sp)
}
