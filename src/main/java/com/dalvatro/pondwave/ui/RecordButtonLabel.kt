/*
 * Renders a bold caption that switches between start wording and stop-and-identify wording, based
 * on the recording flag.
 */
package com.dalvatro.pondwave.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

@Composable
fun RowScope.RecordButtonLabel(state: PondWaveUiState) {
    // Color.Unspecified defers to the style color or the enclosing content color.
    Text(if (state.isRecording) "Stop & Identify" else "Start Sound ID", color = Color.Unspecified, fontWeight = FontWeight.Bold)
}
