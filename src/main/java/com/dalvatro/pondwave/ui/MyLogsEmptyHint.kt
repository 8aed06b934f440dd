/*
 * Draws a muted one-line note saying no frog logs are saved. It reads no state, so the caller
 * decides when to show it.
 */
package com.dalvatro.pondwave.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class MyLogsEmptyHint(
    private val palette: PondWaveColors,
) {
    @Composable
    fun invoke(item: LazyItemScope) {
        Text("No saved frog logs yet.", color = palette.muted, fontSize = 13.sp)
    }
}
