/*
 * Carries one species candidate's raw and calibrated scores, strength display text, optional badge
 * and safety alert, and vocalizations.
 */
package com.dalvatro.pondwave.model

/**
 * As a data class, equality and copy cover every field, including the vocalization list.
 */
data class RankedCandidate(
    val speciesId: String,
    val index: Int,
    val commonName: String,
    val scientificName: String,
    val family: String,
    val rawProbability: Double,
    val calibratedScore: Double,
    val strengthPercent: Int,
    val strengthLabel: String,
    val strengthTier: String,
    val usualSeasonSummary: String,
    val geoBadge: String,
    val callMnemonic: String,
    val trainingTier: String,
    val uiBadge: String?,
    val safetyAlert: SafetyAlert?,
    val vocalizations: List<SpeciesVocalization>,
    val geoprivacyKm: Double
)
