/*
 * Draws one species card in a lazy list. invoke looks up the species by index and shows its names,
 * season summary, optional safety alert title, call mnemonic, and one button per vocalization that
 * passes the current sound filter. The filter is read from shared MutableState during composition,
 * so changing soundFilter.value elsewhere recomposes the card with a different set of buttons. A
 * press hands the clip to onPlayReferenceAsset, and the card does no playback itself.
 */
package com.dalvatro.pondwave.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalvatro.pondwave.model.FrogSpecies
import com.dalvatro.pondwave.model.SpeciesVocalization

internal class ExploreFrogsSpeciesItem(
    private val items: List<FrogSpecies>,
    private val palette: PondWaveColors,
    private val soundFilter: MutableState<String>,
    private val onPlayReferenceAsset: (SpeciesVocalization) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within the bounds of items, or the lookup throws
        // IndexOutOfBoundsException. The scope parameter is not used in the body.
        val species = items[index]
        // "all" keeps every call; any other filter keeps only that call category
        val clips = species.vocalizations.filter { soundFilter.value == "all" || it.callCategory == soundFilter.value }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(palette.card, RoundedCornerShape(14.dp))
                .border(1.dp, palette.border, RoundedCornerShape(14.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Text(species.commonName, color = palette.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(
                text = "${species.scientificName} · ${species.usualSeasonSummary}",
                color = palette.muted,
                fontSize = 12.sp,
            )
            // The alert line appears only when safetyAlert is non-null. Otherwise nothing is drawn
            // between the subtitle and the mnemonic.
            species.safetyAlert?.let {
                Text(it.title, color = palette.dangerText, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            Text(species.callMnemonic, color = palette.muted, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // The buttons sit in a plain Row with no scrolling or wrapping. If the filter
                // keeps no clips, the Row stays empty.
                for (clip in clips) {
                    OutlinedButton(
                        onClick = { onPlayReferenceAsset(clip) },
                    ) {
                        // A clip whose audioPath is null still gets a clickable button, labeled
                        // "Coming Soon". Its click still reaches onPlayReferenceAsset, so the
                        // callback also receives clips that have no asset.
                        Text(
                            text = if (clip.audioPath == null) {
                                "${vocalizationCategoryLabel(clip.callCategory)} · Coming Soon"
                            } else {
                                "${vocalizationCategoryLabel(clip.callCategory)} reference"
                            },
                        )
                    }
                }
            }
        }
    }
}
