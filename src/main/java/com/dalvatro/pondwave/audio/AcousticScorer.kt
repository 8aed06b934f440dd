/*
 * Turns model output into a ranked species result. estimateGrayTreefrogPulseRateHz measures a
 * trill's pulse rate from the autocorrelation of a 1 ms amplitude envelope. scorePredictions
 * applies distractor vetoes (speech/noise, harmonic, environmental), scales each species by
 * state and month range, separates Cope's from Eastern Gray Treefrog by pulse rate and
 * temperature, and ranks the survivors into display candidates.
 */
package com.dalvatro.pondwave.audio

import com.dalvatro.pondwave.model.DistractorEntry
import com.dalvatro.pondwave.model.FrogSpecies
import com.dalvatro.pondwave.model.RankedCandidate
import com.dalvatro.pondwave.model.ScoringResult
import com.dalvatro.pondwave.model.ScoringSpec
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Holds no state, so every function depends only on its arguments and the spec.
 */
object AcousticScorer {

    /**
     * Returns the pulse rate in Hz (8..80) of a periodic trill, or null for silence, input
     * shorter than 0.25 s, an unmodulated envelope, or no autocorrelation peak of at least 0.3.
     */
    fun estimateGrayTreefrogPulseRateHz(pcm: FloatArray, sampleRate: Int): Double? {
        // At 32 kHz the minimum is 8,000 samples. A non-positive rate also returns null.
        if (sampleRate <= 0 || pcm.size < sampleRate / 4) return null
        var sumSq = 0.0
        for (x in pcm) sumSq += x.toDouble() * x
        // An RMS below 1e-4 counts as silence.
        if (sqrt(sumSq / pcm.size) < 1e-4) return null

        // Mean |x| per 1 ms frame; the envelope rate is exact for integer-kHz sample rates.
        val frameLen = max(1, sampleRate / 1000)
        val n = pcm.size / frameLen
        val envRate = sampleRate.toDouble() / frameLen
        val env = DoubleArray(n) { f ->
            var s = 0.0
            for (i in f * frameLen until (f + 1) * frameLen) s += abs(pcm[i].toDouble())
            s / frameLen
        }
        val mean = env.average()
        // Removing the mean makes the autocorrelation follow the modulation rather than the
        // overall level.
        for (i in env.indices) env[i] -= mean
        var r0 = 0.0
        for (v in env) r0 += v * v
        // Guards against a steady tone whose frame-aliasing ripple (a few percent) would
        // otherwise look periodic once normalised.
        if (mean <= 0.0 || sqrt(r0 / n) / mean < 0.05) return null

        // At envRate 1,000, lags run from 12 (about 83 Hz) to 125 (8 Hz). The n − 2 cap shortens
        // this range for short clips.
        val minLag = max(2, floor(envRate / 80.0).toInt())
        val maxLag = min(n - 2, ceil(envRate / 8.0).toInt())
        if (maxLag <= minLag) return null
        // Biased normalisation (divide by r0) slightly favours shorter lags over their multiples.
        val r = DoubleArray(maxLag + 2)
        // One extra lag on each side is computed, so every candidate lag has both neighbours for
        // the peak test and the interpolation.
        for (lag in minLag - 1..maxLag + 1) {
            var s = 0.0
            for (i in 0 until n - lag) s += env[i] * env[i + lag]
            r[lag] = s / r0
        }
        var best = -1
        for (lag in minLag..maxLag) {
            // The strict test on the left skips the flat start of a plateau, and the highest such
            // local peak is kept.
            if (r[lag] > r[lag - 1] && r[lag] >= r[lag + 1] && (best < 0 || r[lag] > r[best])) best = lag
        }
        if (best < 0 || r[best] < 0.3) return null

        // A parabola through the peak and its neighbours refines the lag. Example: r = 0.6, 0.8,
        // 0.7 at lags 24, 25, 26 gives denom −0.3, shift ≈ 0.167 and a rate of 1000 / 25.167 ≈
        // 39.7 Hz.
        val denom = r[best - 1] - 2 * r[best] + r[best + 1]
        val shift = if (denom < 0.0) (0.5 * (r[best - 1] - r[best + 1]) / denom).coerceIn(-0.5, 0.5) else 0.0
        return envRate / (best + shift)
    }

    fun scorePredictions(
        probs: FloatArray,
        state: String?,
        month: Int?,
        tempF: Double?,
        pulseRateHz: Double?,
        catalog: List<FrogSpecies>,
        distractors: List<DistractorEntry>,
        spec: ScoringSpec
    ): ScoringResult {
        // Model indices outside probs count as probability 0.
        fun prob(i: Int): Double = if (i in probs.indices) probs[i].toDouble() else 0.0

        val distractorProbs = distractors.map { it to prob(it.modelIndex) }
        // Up to three distractors with positive probability, highest first, are reported even when
        // no veto fires.
        val topDistractors = distractorProbs.filter { it.second > 0.0 }
            .sortedByDescending { it.second }
            .take(3)
            .map { Pair(it.first.label, it.second) }

        val maxFrog = catalog.maxOfOrNull { prob(it.index) } ?: 0.0
        fun strongest(vararg categories: String) = distractorProbs
            .filter { (d, _) -> categories.any { d.category.equals(it, ignoreCase = true) } }
            .maxByOrNull { it.second }
        fun veto(label: String) =
            ScoringResult(emptyList(), topDistractors, "Suppressed: $label detected", null)

        // The vetoes run in this order, and the first one that fires returns a result with no
        // candidates. Each veto is skipped when the best frog probability reaches its own ceiling.
        strongest("speech", "noise")?.let { (d, p) ->
            if (p >= spec.speechNoiseThreshold && maxFrog < spec.frogOverrideThreshold) return veto(d.label)
        }
        // The harmonic check compares the scaled distractor probability with the best frog
        // probability, not with a fixed threshold.
        strongest("harmonic")?.let { (d, p) ->
            if (p * spec.harmonicRatioMultiplier > maxFrog && maxFrog < spec.harmonicFrogCeiling) return veto(d.label)
        }
        strongest("environmental")?.let { (d, p) ->
            if (p >= spec.envVetoThreshold && maxFrog < spec.envFrogCeiling) return veto(d.label)
        }

        val badges = HashMap<String, String>()
        val scores = HashMap<String, Double>()
        for (sp in catalog) {
            val (mult, badge) = geoMultiplier(sp, state, month, spec)
            badges[sp.id] = badge
            val s = prob(sp.index) * mult
            // A NaN score becomes 0, and every score is clamped to 0..1.
            scores[sp.id] = if (s.isNaN()) 0.0 else s.coerceIn(0.0, 1.0)
        }

        var note: String? = null
        val copes = catalog.firstOrNull { it.id == spec.copesId }
        val eastern = catalog.firstOrNull { it.id == spec.easternId }
        // Runs only when both species are in the catalog, a pulse rate and a temperature are
        // given, and at least one of the two scores reaches grayMinConf.
        if (pulseRateHz != null && tempF != null && copes != null && eastern != null &&
            max(scores.getValue(copes.id), scores.getValue(eastern.id)) >= spec.grayMinConf
        ) {
            // 68°F gives 20°C, and each expected rate is slope × °C + intercept at that
            // temperature.
            val tempC = (tempF - 32.0) * 5.0 / 9.0
            val expCopes = spec.copesSlope * tempC + spec.copesIntercept
            val expEastern = spec.easternSlope * tempC + spec.easternIntercept
            // When the distances are equal, Cope's wins.
            val copesWins = abs(pulseRateHz - expCopes) <= abs(pulseRateHz - expEastern)
            val (win, lose) = if (copesWins) copes to eastern else eastern to copes
            val (expWin, expLose) = if (copesWins) expCopes to expEastern else expEastern to expCopes
            scores[win.id] = min(1.0, scores.getValue(win.id) * spec.grayBoost)
            scores[lose.id] = scores.getValue(lose.id) * spec.grayAtten
            note = String.format(
                Locale.US,
                "Pulse rate %.1f Hz at %d°C fits %s (expected %d Hz) over %s (expected %d Hz)",
                pulseRateHz, tempC.roundToInt(), win.commonName, expWin.roundToInt(),
                lose.commonName, expLose.roundToInt()
            )
        }

        // Ranking uses the scores after the gray-treefrog adjustment. Scores under runnerUpFloor
        // are dropped, and a negative maxCandidates yields no candidates.
        val candidates = catalog.sortedByDescending { scores.getValue(it.id) }
            .filter { scores.getValue(it.id) >= spec.runnerUpFloor }
            .take(max(0, spec.maxCandidates))
            .map { sp ->
                val score = scores.getValue(sp.id)
                // Tiers are tested from strongest down, so a score takes the label of the first
                // minimum it reaches.
                val (label, tier) = when {
                    score >= spec.strongMatchMin -> "Strong match" to "strong"
                    score >= spec.possibleMatchMin -> "Possible match" to "possible"
                    else -> "Weak match" to "weak"
                }
                RankedCandidate(
                    speciesId = sp.id, index = sp.index, commonName = sp.commonName,
                    scientificName = sp.scientificName, family = sp.family,
                    rawProbability = prob(sp.index), calibratedScore = score,
                    strengthPercent = (score * 100).roundToInt(),
                    strengthLabel = label, strengthTier = tier,
                    usualSeasonSummary = sp.usualSeasonSummary, geoBadge = badges.getValue(sp.id),
                    callMnemonic = sp.callMnemonic, trainingTier = sp.trainingTier,
                    uiBadge = sp.uiBadge, safetyAlert = sp.safetyAlert,
                    vocalizations = sp.vocalizations, geoprivacyKm = sp.geoprivacyKm
                )
            }
        return ScoringResult(candidates, topDistractors, null, note)
    }

    /** Multiplier and badge for one species from state range and month (neighbours wrap 12↔1). */
    private fun geoMultiplier(sp: FrogSpecies, state: String?, month: Int?, spec: ScoringSpec): Pair<Double, String> {
        // Without a state, every species keeps its raw score.
        if (state == null) return 1.0 to "Location unknown"
        val months = sp.stateMonths[state]
        // A missing or empty month list for the state means out of range, and rare few-shot
        // species get their own multiplier.
        if (months.isNullOrEmpty()) {
            val mult = if (sp.trainingTier == "rare_few_shot") spec.rareOutRangeMult else spec.outRangeMult
            return mult to "Out of range"
        }
        if (month == null) return spec.inSeasonMult to "In range"
        if (month in months) return spec.inSeasonMult to "In season"
        // Neighbouring months wrap around the year: month 1 has neighbours 12 and 2, and month 12
        // has 11 and 1.
        val prev = (month + 10).mod(12) + 1
        val next = month.mod(12) + 1
        if (prev in months || next in months) return spec.shoulderMult to "Shoulder season"
        return spec.outSeasonMult to "Out of season"
    }
}
