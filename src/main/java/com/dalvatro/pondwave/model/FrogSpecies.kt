/*
 * Immutable species record covering naming, family, native status, geoprivacy distance, training
 * tier, a call Hz band, descriptive text, per-state months and vocalizations.
 */
package com.dalvatro.pondwave.model

/**
 * The badge and safety alert are nullable, and data-class equality compares the stateMonths map
 * and vocalizations list by content.
 */
data class FrogSpecies(
    val index: Int,
    val id: String,
    val commonName: String,
    val scientificName: String,
    val family: String,
    val familyCommon: String,
    val nativeStatus: String,
    val geoprivacyKm: Double,
    val trainingTier: String,
    val uiBadge: String?,
    val callHzLow: Double,
    val callHzHigh: Double,
    val callMnemonic: String,
    val usualSeasonSummary: String,
    val description: String,
    val habitat: String,
    val stateMonths: Map<String, Set<Int>>,
    val safetyAlert: SafetyAlert?,
    val vocalizations: List<SpeciesVocalization>,
)
