/*
 * The Explore Frogs tab: a field guide over state.catalog. The search text matches names, family,
 * habitat, description and sounds (mnemonic and vocalization labels); the call chips keep species
 * with a vocalization of that category; "Brown-safe" keeps species that carry a safety alert.
 */
package com.dalvatro.pondwave.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvatro.pondwave.model.FrogSpecies

/**
 * The filtered list is recomputed on every recomposition from the three remembered filter states.
 * These states are handed to the header, so its controls write back into them.
 */
@Composable
internal fun ExploreFrogsTab(
    state: PondWaveUiState,
    palette: PondWaveColors,
    onPlayReferenceAsset: (String) -> Unit,
) {
    val query = remember { mutableStateOf("") }
    // "all" means no call filter. Any other value must equal a vocalization's callCategory
    // exactly.
    val soundFilter = remember { mutableStateOf("all") }
    val safetyOnly = remember { mutableStateOf(false) }
    val q = query.value.trim()
    // A species stays only when all three tests pass. E.g. query "peep" with filter "mating" keeps
    // a species whose text contains "peep" in any case and that has at least one mating
    // vocalization.
    val filtered = state.catalog.filter { sp ->
        val sounds = listOf(sp.callMnemonic) + sp.vocalizations.flatMap { listOf(it.label, it.subtype, it.context) }
        // Each vocalization's subtype and context are searched as well as its label. A query of
        // only spaces trims to empty and matches everything.
        val texts = listOf(sp.commonName, sp.scientificName, sp.familyCommon, sp.habitat, sp.description) + sounds
        (q.isEmpty() || texts.any { it.contains(q, ignoreCase = true) }) &&
            (soundFilter.value == "all" || sp.vocalizations.any { it.callCategory == soundFilter.value }) &&
            (!safetyOnly.value || sp.safetyAlert != null)
    }
    // The header and the rows are built from the same filtered list that gives the item count, so
    // row indexes stay in range.
    val header = ExploreFrogsFilterItem(filtered, palette, query, soundFilter, safetyOnly)
    val speciesItem = ExploreFrogsSpeciesItem(filtered, palette, soundFilter) { onPlayReferenceAsset(it.audioPath) }
    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The header is an ordinary list item, so it scrolls away with the species.
        item { header.invoke(this) }
        if (filtered.isEmpty()) item { Text("No species match these filters.", color = palette.muted, fontSize = 13.sp) }
        items(filtered.size, key = ItemKeyLookup({ (it as FrogSpecies).id }, filtered)) { index -> speciesItem.invoke(this, index) }
    }
}
