/*
 * Builds the text inside a play button for one vocalization.
 */
package com.dalvatro.pondwave.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.dalvatro.pondwave.model.SpeciesVocalization

internal class VocalizationButtonLabel(
    private val vocalization: SpeciesVocalization,
) : @Composable (RowScope) -> Unit {
    @Suppress("UNUSED")
    @Composable
    override fun invoke(rowScope: RowScope) {
        // A "mating" category always reads "Play Mating". Any other category shows its subtype
        // with underscores turned into spaces, so "low_trill" becomes "Play low trill".
        Text(
            text = if (vocalization.callCategory == "mating") "Play Mating" else "Play ${vocalization.subtype.replace('_', ' ')}",
            fontSize = 11.sp,
        )
    }
}
