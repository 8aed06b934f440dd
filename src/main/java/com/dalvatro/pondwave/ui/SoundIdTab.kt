/*
 * The Sound ID tab: field settings, live spectrogram, record / import buttons, status and DSP
 * metrics, ranked candidates with their reference calls, the forecast card and the log form. It
 * keeps only the log form (notes, chorus rating, chosen species) as local state; everything else
 * comes from PondWaveUiState and goes out through the callbacks.
 */
package com.dalvatro.pondwave.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvatro.pondwave.model.RankedCandidate
import kotlin.math.roundToInt

// The state button cycles through these; an unknown current state moves to the first one.
private val SoundIdStates = listOf("NC", "SC", "GA", "FL", "AL", "MS", "TN", "VA", "LA", "AR", "KY", "TX")

/**
 * Apart from the log form, every control reports through a callback and shows the value that comes
 * back in state. E.g. the slider shows state.tempF, not a local copy.
 */
@Composable
internal fun SoundIdTab(
    state: PondWaveUiState,
    palette: PondWaveColors,
    pendingPhotoUri: Uri?,
    onToggleRedLight: () -> Unit,
    onSelectState: (String) -> Unit,
    onTempChange: (Float) -> Unit,
    onToggleAimMode: () -> Unit,
    onTogglePreRoll: () -> Unit,
    onToggleRecord: () -> Unit,
    onPickMedia: () -> Unit,
    onPickPhoto: () -> Unit,
    onToggleReplayBoost: () -> Unit,
    onPlayLastRecording: () -> Unit,
    onPlayReferenceAsset: (String) -> Unit,
    onSaveLog: (String, Int, String) -> Unit,
) {
    var notes by remember { mutableStateOf("") }
    // A USGS rating from 1 to 3, chosen with the chips below. It starts at 1 and is not reset
    // after a save.
    var rating by remember { mutableIntStateOf(1) }
    // Holds a speciesId. An empty value, or an id no longer listed, falls back to the top
    // candidate.
    var chosen by remember { mutableStateOf("") }
    // The chosen candidate if it is still listed, else the top one; null when nothing was found.
    val logSpecies = state.candidates.firstOrNull { it.speciesId == chosen } ?: state.candidates.firstOrNull()
    val accentButton = ButtonDefaults.buttonColors(containerColor = palette.accent, contentColor = Color.Black)
    val m = state.metrics
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton(onToggleRedLight) { RedLightButtonLabel(state) }
            // E.g. "TX" at index 11 wraps to (11 + 1) % 12 = 0, back to "NC".
            OutlinedButton({ onSelectState(SoundIdStates[(SoundIdStates.indexOf(state.selectedState) + 1) % SoundIdStates.size]) }) {
                SelectedStateLabel(state, palette)
            }
            OutlinedButton(onToggleAimMode) { LongRangeAimLabel(state, palette) }
            OutlinedButton(onTogglePreRoll) { PreRollLabel(state, palette) }
        }
        Text("${state.sourceLabel} · pre-roll ${"%.1f".format(state.preRollSeconds)} s", color = palette.muted, fontSize = 12.sp)
        // roundToInt rounds halves up, e.g. 67.5 shows 68.
        Text("Air temperature ${state.tempF.roundToInt()}°F", color = palette.text, fontSize = 12.sp)
        // The range is fixed at 30 to 100 °F.
        Slider(value = state.tempF, onValueChange = onTempChange, valueRange = 30f..100f)
        SpectrogramCanvas(state.spectrogramColumns, state.redLightMode, palette)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onToggleRecord, colors = accentButton) { RecordButtonLabel(state) }
            OutlinedButton(onPickMedia) { ImportMediaLabel(palette) }
        }
        Text(state.statusText, color = palette.accent, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // dutyCycle is scaled by 100 and rounded, e.g. 0.374 shows 37%. The far-field and
        // ultra-faint tags appear only while their flags are set.
        Text(
            "RMS ${"%.1f".format(m.rmsDbfs)} dBFS · peak ${"%.1f".format(m.peakDbfs)} dBFS · crest ${"%.1f".format(m.crestDb)} dB · " +
                "SNR ${"%.1f".format(m.snrDb)} dB · duty ${(m.dutyCycle * 100).roundToInt()}% · USGS ${m.usgsChorusIndex} · " +
                "gain ${"%.1f".format(m.appliedGainDb)} dB · tonal ${"%.1f".format(m.tonalProminenceDb)} dB" +
                (if (m.farFieldActive) " · far-field" else "") + (if (m.ultraFaintVocalActive) " · ultra-faint" else ""),
            color = palette.muted,
            fontSize = 11.sp,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onPlayLastRecording) { Text("Play Last Recording", fontSize = 12.sp) }
            Switch(state.replayBoosted, { onToggleReplayBoost() })
            Text("Replay Boost", color = palette.text, fontSize = 12.sp)
        }
        // Each note shows only when set. suppressedReason uses the danger color.
        state.grayNote?.let { Text(it, color = palette.accent, fontSize = 12.sp) }
        state.suppressedReason?.let { Text(it, color = palette.dangerText, fontSize = 12.sp) }
        // A card is highlighted when it is the species Save Log would use, so with no explicit
        // choice the first card shows as selected.
        for (c in state.candidates) {
            // Tapping Log This only records the speciesId locally. Nothing is sent until Save Log.
            SoundIdCandidateCard(c, palette, c.speciesId == logSpecies?.speciesId, { chosen = c.speciesId }, onPlayReferenceAsset)
        }
        // Appears only after a forecast has been fetched. Rain shows the raw Double, e.g. 0.4
        // gives "0.4 in".
        state.forecast?.let { f ->
            Column(
                Modifier.fillMaxWidth().background(palette.card, RoundedCornerShape(14.dp)).border(1.dp, palette.border, RoundedCornerShape(14.dp)).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text("Chorus Forecast · ${f.state}: ${f.chorusLevel}", color = palette.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(f.headline, color = palette.text, fontSize = 12.sp)
                Text(
                    "${f.tempF.roundToInt()}°F · ${f.humidityPct}% humidity · ${f.rain24hIn} in rain (24 h) · ${f.activeSpeciesCount} species active",
                    color = palette.muted,
                    fontSize = 12.sp,
                )
            }
        }
        Text(logSpecies?.let { "Log: ${it.commonName}" } ?: "Identify a frog to save a log.", color = palette.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(notes, { notes = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Notes") })
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("USGS calling index", color = palette.text, fontSize = 12.sp)
            // The three chips act as one choice: selecting one replaces the previous rating.
            for (i in 1..3) FilterChip(rating == i, { rating = i }, label = { Text("$i") })
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The label reflects only pendingPhotoUri from the caller. The photo is not one of
            // onSaveLog's arguments.
            OutlinedButton(onPickPhoto) { Text(if (pendingPhotoUri != null) "Photo Attached" else "Add Photo", fontSize = 12.sp) }
            // Sends notes, rating and species id, then clears only the notes. The rating and
            // chosen species stay for the next log.
            Button(
                onClick = { logSpecies?.let { onSaveLog(notes, rating, it.speciesId); notes = "" } },
                enabled = logSpecies != null,
                colors = accentButton,
            ) { Text("Save Log") }
        }
    }
}

/**
 * An accent border marks the candidate chosen for logging. The geoprivacy line and the safety box
 * appear only when the candidate carries them.
 */
@Composable
private fun SoundIdCandidateCard(
    c: RankedCandidate,
    palette: PondWaveColors,
    selected: Boolean,
    onSelect: () -> Unit,
    onPlayReferenceAsset: (String) -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().background(palette.card, RoundedCornerShape(14.dp))
            .border(1.dp, if (selected) palette.accent else palette.border, RoundedCornerShape(14.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text("${c.commonName} · ${c.strengthPercent}% ${c.strengthLabel}", color = palette.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text("${c.scientificName} · ${c.family}", color = palette.muted, fontSize = 12.sp)
        // listOfNotNull drops missing badges, so two present values join with a single " · " and
        // no empty gaps.
        Text(listOfNotNull(c.uiBadge, c.geoBadge, c.strengthTier, c.trainingTier).joinToString(" · "), color = palette.accent, fontSize = 11.sp)
        Text("${c.usualSeasonSummary} · ${c.callMnemonic}", color = palette.muted, fontSize = 12.sp)
        // A geoprivacyKm of 0 or less hides the fuzz line.
        if (c.geoprivacyKm > 0) Text("Shared locations are fuzzed by ${c.geoprivacyKm} km.", color = palette.muted, fontSize = 11.sp)
        c.safetyAlert?.let { a ->
            Column(Modifier.fillMaxWidth().background(palette.dangerBg, RoundedCornerShape(10.dp)).padding(8.dp)) {
                // The level is upper-cased, e.g. "warning" gives "WARNING: " before the title.
                Text("${a.level.uppercase()}: ${a.title}", color = palette.dangerText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text(a.summary, color = palette.text, fontSize = 11.sp)
                Text(a.lookalikeCheck, color = palette.muted, fontSize = 11.sp)
            }
        }
        // Each card remembers its own scroll position for this row.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FilterChip(selected, onSelect, label = { Text(if (selected) "Logging" else "Log This", fontSize = 11.sp) })
            // Adds one play button per vocalization, after the Log This chip.
            for (v in c.vocalizations) {
                OutlinedButton(PlayVocalizationAction(onPlayReferenceAsset, v)) { VocalizationButtonLabel(v).invoke(this) }
            }
        }
    }
}
