/*
 * Immutable bundle of scoring parameters: thresholds and ceilings, a candidate cap, season and
 * range multipliers, two id strings each paired with a slope and intercept, and three values
 * prefixed gray.
 */
package com.dalvatro.pondwave.model

data class ScoringSpec(
    val numFrogClasses: Int,
    val speechNoiseThreshold: Double,
    val frogOverrideThreshold: Double,
    val harmonicRatioMultiplier: Double,
    val harmonicFrogCeiling: Double,
    val envVetoThreshold: Double,
    val envFrogCeiling: Double,
    val maxCandidates: Int,
    val runnerUpFloor: Double,
    val strongMatchMin: Double,
    val possibleMatchMin: Double,
    val inSeasonMult: Double,
    val shoulderMult: Double,
    val outSeasonMult: Double,
    val outRangeMult: Double,
    val rareOutRangeMult: Double,
    val copesId: String,
    val easternId: String,
    val copesSlope: Double,
    val copesIntercept: Double,
    val easternSlope: Double,
    val easternIntercept: Double,
    val grayMinConf: Double,
    val grayBoost: Double,
    val grayAtten: Double
)
