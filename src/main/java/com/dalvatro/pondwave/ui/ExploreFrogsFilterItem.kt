/*
 * Draws the header block of a lazy list: a result count, a search field and a row of filter chips.
 * The caller owns the three MutableState holders, so each keystroke or chip tap writes straight
 * into the caller's state, and Compose redraws whatever reads it. The filtered list arrives
 * already computed, and only its size is used here.
 */
package com.dalvatro.pondwave.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalvatro.pondwave.model.FrogSpecies

internal class ExploreFrogsFilterItem(
    private val filtered: List<FrogSpecies>,
    private val palette: PondWaveColors,
    private val query: MutableState<String>,
    private val soundFilter: MutableState<String>,
    private val safetyOnly: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Suppress("UNUSED")
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // The count is filtered.size, so it matches whatever filtering the caller did before it
        // built this item.
        Text("Southeast Field Guide (${filtered.size} / 51)", color = palette.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        // The field is controlled: it shows query.value and writes every edit back, so if the
        // caller resets query, the field clears too.
        OutlinedTextField(query.value, { query.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Search species, habitat, sound") })
        Row(
            modifier = Modifier.padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // These three chips act as a single choice: each is selected only when soundFilter
            // holds its exact string. Tapping a chip that is already selected stores the same
            // value again, so it never deselects.
            FilterChip(soundFilter.value == "all", { soundFilter.value = "all" }, label = { Text("All Calls") })
            FilterChip(soundFilter.value == "mating", { soundFilter.value = "mating" }, label = { Text("Mating") })
            FilterChip(soundFilter.value == "other_common", { soundFilter.value = "other_common" }, label = { Text("Common Sounds") })
            // This chip toggles its own flag, apart from the sound choice, so both filters can be
            // on together.
            FilterChip(safetyOnly.value, { safetyOnly.value = !safetyOnly.value }, label = { Text("Brown-safe") })
        }
    }
}
