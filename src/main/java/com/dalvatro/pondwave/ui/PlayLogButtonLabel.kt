/*
 * Labels a play button from the log's clipFileName: "Play Recording" when it is non-null, and
 * "Play Reference" when it is null. The RowScope parameter is not used.
 */
package com.dalvatro.pondwave.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.dalvatro.pondwave.model.LocalFrogLog

internal class PlayLogButtonLabel(
    private val log: LocalFrogLog,
) {
    @Composable
    fun invoke(rowScope: RowScope) {
        Text(
            text = if (log.clipFileName != null) "Play Recording" else "Play Reference",
            fontSize = 11.sp,
        )
    }
}
