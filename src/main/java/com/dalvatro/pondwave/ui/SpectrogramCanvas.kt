/*
 * Draws a spectrogram as a fixed-height rounded panel: a background fill, then horizontal guide
 * lines, then one coloured rectangle per loud enough band of each column. Each FloatArray in
 * columns is one time slice, with index 0 as the lowest band, and the last column in the list is
 * drawn at the right edge. Palette supplies only the border and guide-line colour, and dark
 * switches both the background and the colour ramp.
 */
package com.dalvatro.pondwave.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun SpectrogramCanvas(
    columns: List<FloatArray>,
    dark: Boolean,
    palette: PondWaveColors,
) {
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(150.dp)
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, palette.border, RoundedCornerShape(12.dp)),
    ) {
        drawRect(color = if (dark) Color.Black else Color(0xFF050E0B))
        // Guide lines assume the panel's top is 8 kHz, so 4 kHz lands at half height and 6 kHz a
        // quarter of the way down.
        listOf(1.0f, 2.0f, 4.0f, 6.0f).forEach { kHz ->
            val y = size.height * (1.0f - kHz / 8.0f)
            drawLine(
                color = palette.border,
                start = Offset(0.0f, y),
                end = Offset(size.width, y),
                strokeWidth = 1.0f,
            )
        }
        // With no columns only the background and guide lines are drawn.
        if (columns.isEmpty()) return@Canvas
        // Width is split into at least 100 slots, so 30 columns fill only the right 30 percent and
        // columns slide left as more arrive.
        val columnWidth = size.width / columns.size.coerceAtLeast(100)
        columns.forEachIndexed { columnIndex, column ->
            val x = size.width - (columns.size - columnIndex) * columnWidth
            // The coercion avoids dividing by zero, and an empty column draws nothing anyway.
            val bandHeight = size.height / column.size.coerceAtLeast(1)
            column.forEachIndexed { bandIndex, rawValue ->
                if (rawValue <= 0.08f) return@forEachIndexed
                val value = rawValue.coerceIn(0.0f, 1.0f)
                val color = if (dark) {
                    Color(0.18f + value * 0.82f, 0.0f, 0.0f, 1.0f)
                } else {
                    // The ramp breaks at 0.45. For example, 0.9 gives t ≈ 0.818 and roughly (0.72,
                    // 0.89, 0.40).
                    when {
                        value < 0.45f -> {
                            val t = value / 0.45f
                            Color(0.03f + t * 0.05f, 0.15f + t * 0.35f, 0.12f + t * 0.25f, 1.0f)
                        }
                        else -> {
                            val t = (value - 0.45f) / 0.55f
                            Color(0.08f + t * 0.78f, 0.50f + t * 0.48f, 0.37f + (1.0f - t) * 0.15f, 1.0f)
                        }
                    }
                }
                drawRect(
                    color = color,
                    topLeft = Offset(x, size.height - (bandIndex + 1) * bandHeight),
                    size = Size(columnWidth + 0.6f, bandHeight + 0.5f),
                )
            }
        }
    }
}
