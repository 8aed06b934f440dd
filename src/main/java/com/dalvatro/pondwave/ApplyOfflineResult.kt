/*
 * Publishes an offline scoring result to UI state, unless a newer analysis generation has started
 * since.
 */
package com.dalvatro.pondwave

import com.dalvatro.pondwave.model.ScoringResult
import com.dalvatro.pondwave.model.SignalMetrics

fun MainActivity.applyOfflineResult(gen: Long, res: ScoringResult, metrics: SignalMetrics) {
    // Ignore results from a superseded analysis.
    if (analysisGen.get() != gen) return
    // The first candidate sets the status text; with no candidates, the suppression reason is
    // shown, or a no-detection message if there is none.
    val best = res.candidates.firstOrNull()
    uiState.value = uiState.value.copy(
        candidates = res.candidates,
        statusText = best?.let { "${it.commonName} (${it.strengthPercent}%)" } ?: (res.suppressedReason ?: "No SE frog detected"),
        metrics = metrics,
        grayNote = res.grayTreefrogNote,
        suppressedReason = res.suppressedReason
    )
}
