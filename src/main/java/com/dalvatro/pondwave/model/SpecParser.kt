/*
 * Turns JSON text into the app's model objects: a species catalog, a distractor list, a DSP spec
 * and a scoring spec. Each public function parses the whole string into a fresh org.json
 * JSONObject, walks the sections it expects and returns a new result, so the functions share no
 * state and can be called in any order. Required keys are read with get calls, so a missing or
 * mistyped key throws JSONException out of the function and nothing partial is returned. Optional
 * sections and keys fall back to fixed default values.
 */
package com.dalvatro.pondwave.model

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object SpecParser {

    /**
     * Expects a root object with a "species" array and yields one FrogSpecies per element in array
     * order; an empty array gives an empty list. The species index comes from each element's
     * "index" field, not from its position in the array.
     */
    @Throws(JSONException::class)
    fun parseCatalog(jsonStr: String): List<FrogSpecies> {
        val root = JSONObject(jsonStr)
        val arr = root.getJSONArray("species")
        // The length passed to buildList is only a capacity hint; the list holds exactly what the
        // loop adds.
        return buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // Only the first two elements are read, as min then max, so a shorter array throws
                // and extra elements are ignored. The order is not checked: [2000, 800] gives min
                // 2000 and max 800.
                val range = obj.getJSONArray("call_hz_range")
                val monthsObj = obj.getJSONObject("state_months")
                // Each state key maps to a set, so repeated months collapse; for example "MI": [4,
                // 5, 5, 6] becomes {4, 5, 6}. Month values are not range-checked, and an empty
                // array gives an empty set for that state.
                val monthsByState = HashMap<String, Set<Int>>()
                for (state in monthsObj.keys()) {
                    val marr = monthsObj.getJSONArray(state)
                    val ms = HashSet<Int>()
                    for (j in 0 until marr.length()) ms.add(marr.getInt(j))
                    monthsByState[state] = ms
                }
                // isNull is true for both a missing key and a JSON null, which gives no alert. A
                // value that is present but is not an object also gives null through optJSONObject
                // rather than throwing.
                val sa = if (obj.isNull("safety_alert")) null else obj.optJSONObject("safety_alert")
                // Once an alert object exists, all four of its string fields are required.
                val safetyAlert = sa?.let {
                    SafetyAlert(
                        level = it.getString("level"),
                        title = it.getString("title"),
                        summary = it.getString("summary"),
                        lookalikeCheck = it.getString("lookalike_check"),
                    )
                }
                // Parse vocalization records.
                val vocArr = obj.getJSONArray("vocalizations")
                // The "vocalizations" array is required, though it may be empty. Every entry must
                // carry all six string fields, or the whole catalog parse fails.
                val vocalizations = buildList(vocArr.length()) {
                    for (j in 0 until vocArr.length()) {
                        val vo = vocArr.getJSONObject(j)
                        add(
                            SpeciesVocalization(
                                id = vo.getString("id"),
                                callCategory = vo.getString("call_category"),
                                subtype = vo.getString("subtype"),
                                label = vo.getString("label"),
                                context = vo.getString("context"),
                                audioPath = vo.getString("audio_path"),
                            )
                        )
                    }
                }
                // geoprivacy_km is optional and defaults to 0.0. ui_badge becomes null when it is
                // absent or JSON null; every other field here is required.
                add(
                    FrogSpecies(
                        index = obj.getInt("index"),
                        id = obj.getString("id"),
                        commonName = obj.getString("common_name"),
                        scientificName = obj.getString("scientific_name"),
                        family = obj.getString("family"),
                        familyCommon = obj.getString("family_common"),
                        nativeStatus = obj.getString("native_status"),
                        geoprivacyKm = obj.optDouble("geoprivacy_km", 0.0),
                        trainingTier = obj.getString("training_tier"),
                        uiBadge = if (obj.isNull("ui_badge")) null else obj.optString("ui_badge"),
                        callHzLow = range.getDouble(0),
                        callHzHigh = range.getDouble(1),
                        callMnemonic = obj.getString("call_mnemonic"),
                        usualSeasonSummary = obj.getString("usual_season_summary"),
                        description = obj.getString("description"),
                        habitat = obj.getString("habitat"),
                        stateMonths = monthsByState,
                        safetyAlert = safetyAlert,
                        vocalizations = vocalizations,
                    )
                )
            }
        }
    }

    /**
     * Expects a root "distractors" array. Each entry needs a range array of at least two numbers,
     * read as min then max, and an integer model_index. Neither the uniqueness of ids nor the
     * range of model_index is checked.
     */
    @Throws(JSONException::class)
    fun parseDistractors(jsonStr: String): List<DistractorEntry> {
        val root = JSONObject(jsonStr)
        val arr = root.getJSONArray("distractors")
        return buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val range = obj.getJSONArray("hz_range")
                add(
                    DistractorEntry(
                        id = obj.getString("id"),
                        label = obj.getString("label"),
                        category = obj.getString("category"),
                        hzLow = range.getDouble(0),
                        hzHigh = range.getDouble(1),
                        modelIndex = obj.getInt("model_index"),
                    )
                )
            }
        }
    }

    /**
     * Each row must hold at least six numbers; only the first six are copied into a new array, and
     * a shorter row throws. An empty outer array gives an empty list.
     */
    @Throws(JSONException::class)
    private fun parseSos(arr: JSONArray): List<DoubleArray> = buildList(arr.length()) {
        for (i in 0 until arr.length()) {
            val row = arr.getJSONArray(i)
            add(DoubleArray(6) { j -> row.getDouble(j) })
        }
    }

    /**
     * The highpass and lowpass arrays, the "far_field_boost" and "dual_pass_fusion" objects and
     * the three top-level sizes are required. The denoise, replay, bandpass and tonal-band
     * sections are optional.
     */
    @Throws(JSONException::class)
    fun parseDspSpec(jsonStr: String): FarFieldDSPSpec {
        val root = JSONObject(jsonStr)
        // A `?.opt…(key, d) ?: d` chain gives the same default whether the whole section or just
        // one key is missing. For example, with no "spectral_denoise" object, nFft is 1024 and
        // hopLength is 256.
        val denoise = root.optJSONObject("spectral_denoise")
        val farBoost = root.getJSONObject("far_field_boost")
        val dualPass = root.getJSONObject("dual_pass_fusion")
        val replay = root.optJSONObject("replay_boost")
        // If this key is absent, vocalBandpassSos becomes an empty list, whereas a missing
        // highpass or lowpass array throws.
        val bandpass = root.optJSONArray("vocal_bandpass_300_5500hz_sos")
        // Each band edge defaults on its own. A one-element array [400] gives a low edge of 400
        // and a high edge of 5200.0, and a missing array gives 350.0 and 5200.0.
        val tonalBand = farBoost.optJSONArray("tonal_band_hz")
        return FarFieldDSPSpec(
            sampleRate = root.getInt("sample_rate"),
            windowSamples = root.getInt("window_samples"),
            hopSamples = root.getInt("hop_samples"),
            highpassSos = parseSos(root.getJSONArray("highpass_butterworth_4th_140hz_sos")),
            lowpassSos = parseSos(root.getJSONArray("lowpass_butterworth_4th_9500hz_sos")),
            vocalBandpassSos = if (bandpass != null) parseSos(bandpass) else emptyList(),
            // Spectral denoise
            denoiseNFft = denoise?.optInt("n_fft", 1024) ?: 1024,
            denoiseHop = denoise?.optInt("hop_length", 256) ?: 256,
            denoisePercentile = denoise?.optDouble("noise_percentile", 15.0) ?: 15.0,
            denoiseOversubtraction = denoise?.optDouble("oversubtraction", 1.5) ?: 1.5,
            denoiseMinGainLinear = denoise?.optDouble("min_gain_linear", 0.1) ?: 0.1,
            denoiseNormFloor = denoise?.optDouble("norm_floor", 0.01) ?: 0.01,
            // Far-field boost
            targetRmsDbfs = farBoost.getDouble("target_rms_dbfs"),
            maxGainDb = farBoost.getDouble("max_gain_db"),
            deepVocalTargetRmsDbfs = farBoost.optDouble("deep_vocal_target_rms_dbfs", -16.0),
            deepVocalMaxGainDb = farBoost.optDouble("deep_vocal_max_gain_db", 40.0),
            deepVocalTriggerRmsDbfs = farBoost.optDouble("deep_vocal_trigger_rms_dbfs", -38.0),
            tonalProminenceMinDb = farBoost.optDouble("tonal_prominence_min_db", 7.5),
            tonalBandLoHz = tonalBand?.optDouble(0, 350.0) ?: 350.0,
            tonalBandHiHz = tonalBand?.optDouble(1, 5200.0) ?: 5200.0,
            noiseGateFloorDbfs = farBoost.getDouble("noise_gate_floor_dbfs"),
            softKneeDrive = farBoost.getDouble("soft_knee_drive"),
            crestMinDb = farBoost.getDouble("crest_min_db"),
            // Dual-pass + temporal fusion
            farPassWeight = dualPass.getDouble("far_pass_weight"),
            temporalMinHits = dualPass.getInt("temporal_min_hits"),
            temporalSubThreshold = dualPass.getDouble("temporal_sub_threshold"),
            temporalFloor = dualPass.getDouble("temporal_floor"),
            temporalCoherenceBonus = dualPass.getDouble("temporal_coherence_bonus"),
            temporalMaxScore = dualPass.getDouble("temporal_max_score"),
            // Replay target
            replayTargetRmsDbfs = replay?.optDouble("target_rms_dbfs", -14.0) ?: -14.0,
            replayLimiterCeiling = replay?.optDouble("limiter_ceiling", 0.95) ?: 0.95,
        )
    }

    /**
     * The four sub-objects and every key in them are required, so any missing one throws. Values
     * are copied as they are, with no checks between them, such as whether strongMatchMin exceeds
     * possibleMatchMin or whether the two treefrog ids appear in the catalog.
     */
    @Throws(JSONException::class)
    fun parseScoringSpec(jsonStr: String): ScoringSpec {
        val root = JSONObject(jsonStr)
        val distractorVeto = root.getJSONObject("distractor_veto")
        val ranking = root.getJSONObject("ranking")
        val geoPhenology = root.getJSONObject("geo_phenology")
        val grayTreefrog = root.getJSONObject("gray_treefrog_complex")
        return ScoringSpec(
            numFrogClasses = root.getInt("num_frog_classes"),
            speechNoiseThreshold = distractorVeto.getDouble("non_frog_speech_noise_threshold"),
            frogOverrideThreshold = distractorVeto.getDouble("frog_override_threshold"),
            harmonicRatioMultiplier = distractorVeto.getDouble("harmonic_ratio_multiplier"),
            harmonicFrogCeiling = distractorVeto.getDouble("harmonic_frog_ceiling"),
            envVetoThreshold = distractorVeto.getDouble("environmental_veto_threshold"),
            envFrogCeiling = distractorVeto.getDouble("environmental_frog_ceiling"),
            maxCandidates = ranking.getInt("max_candidates"),
            runnerUpFloor = ranking.getDouble("runner_up_floor"),
            strongMatchMin = ranking.getDouble("strong_match_min"),
            possibleMatchMin = ranking.getDouble("possible_match_min"),
            inSeasonMult = geoPhenology.getDouble("in_range_in_season_multiplier"),
            shoulderMult = geoPhenology.getDouble("in_range_shoulder_multiplier"),
            outSeasonMult = geoPhenology.getDouble("in_range_out_of_season_multiplier"),
            outRangeMult = geoPhenology.getDouble("out_of_range_multiplier"),
            rareOutRangeMult = geoPhenology.getDouble("rare_few_shot_out_of_range_multiplier"),
            copesId = grayTreefrog.getString("copes_id"),
            easternId = grayTreefrog.getString("eastern_id"),
            copesSlope = grayTreefrog.getDouble("copes_slope_pps_per_c"),
            copesIntercept = grayTreefrog.getDouble("copes_intercept_pps_at_0c"),
            easternSlope = grayTreefrog.getDouble("eastern_slope_pps_per_c"),
            easternIntercept = grayTreefrog.getDouble("eastern_intercept_pps_at_0c"),
            grayMinConf = grayTreefrog.getDouble("min_confidence_for_disambiguation"),
            grayBoost = grayTreefrog.getDouble("max_boost_factor"),
            grayAtten = grayTreefrog.getDouble("attenuation_factor"),
        )
    }
}
