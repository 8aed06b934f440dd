/*
 * Supplies the text of an unpublish button as a composable RowScope extension, so it can only be
 * called inside a Row's content.
 */
package com.dalvatro.pondwave.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// Renders the "Unpublish" button label in the palette's danger text color.
internal class UnpublishLabel(
    private val palette: PondWaveColors,
) {
    @Composable
    fun RowScope.Content() {
        Text("Unpublish", color = palette.dangerText, fontSize = 11.sp)
    }
}
