/*
 * Immutable scoring outcome holding ranked candidates, string-to-number distractor pairs, and two
 * nullable text notes.
 */
package com.dalvatro.pondwave.model

data class ScoringResult(
    val candidates: List<RankedCandidate>,
    val topDistractors: List<Pair<String, Double>>,
    val suppressedReason: String?,
    val grayTreefrogNote: String?
)
