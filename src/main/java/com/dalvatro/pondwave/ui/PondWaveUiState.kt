/*
 * Holds one immutable snapshot of everything the PondWave screen shows; its defaults describe a
 * fresh start, and since it is a data class, a changed state is made with copy rather than by
 * mutating fields.
 */
package com.dalvatro.pondwave.ui

import com.dalvatro.pondwave.model.ChorusForecast
import com.dalvatro.pondwave.model.FrogSpecies
import com.dalvatro.pondwave.model.LocalFrogLog
import com.dalvatro.pondwave.model.RankedCandidate
import com.dalvatro.pondwave.model.RemoteSighting
import com.dalvatro.pondwave.model.SignalMetrics
import com.dalvatro.pondwave.model.SquadFeed

/**
 * A default instance has empty lists and null forecast, notes, feed and banner. Equality compares
 * spectrogramColumns arrays by identity, so two states with same-valued but distinct FloatArrays
 * count as different.
 */
data class PondWaveUiState(
    val activeTab: Int = 0,
    val redLightMode: Boolean = false,
    val selectedState: String = "NC",
    val tempF: Float = 70f,
    val longRangeAim: Boolean = true,
    val preRollArmed: Boolean = false,
    val preRollSeconds: Double = 0.0,
    val isRecording: Boolean = false,
    val replayBoosted: Boolean = false,
    val sourceLabel: String = "Pixel UNPROCESSED · Long-Range Aim",
    val statusText: String = "Offline ONNX SE-51 Ready",
    val metrics: SignalMetrics = SignalMetrics(),
    val spectrogramColumns: List<FloatArray> = emptyList(),
    val forecast: ChorusForecast? = null,
    val candidates: List<RankedCandidate> = emptyList(),
    val grayNote: String? = null,
    val suppressedReason: String? = null,
    val catalog: List<FrogSpecies> = emptyList(),
    val localLogs: List<LocalFrogLog> = emptyList(),
    val publicLogs: List<RemoteSighting> = emptyList(),
    val squadFeed: SquadFeed? = null,
    val squadSummary: String = "Create or join a 6-character Swamp Squad.",
    val updateBanner: Pair<String, String>? = null
)
