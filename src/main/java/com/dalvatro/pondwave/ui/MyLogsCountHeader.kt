/*
 * Shows a bold title with the number of entries in state.localLogs, read at composition time. For
 * example, three saved logs give "My Frog Logs (3)". The item scope parameter is not used.
 */
package com.dalvatro.pondwave.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class MyLogsCountHeader(
    private val state: PondWaveUiState,
    private val palette: PondWaveColors,
) {
    @Composable
    fun invoke(item: LazyItemScope) {
        Text(
            "My Frog Logs (${state.localLogs.size})",
            color = palette.text,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
