package com.dalvatro.pondwave.model

/**
 * DSP constants for the on-device far-field vocal detector.
 */
data class FarFieldDSPSpec(
    // ---- Framing ----------------------------------------------------------
    val sampleRate: Int,
    val windowSamples: Int,
    val hopSamples: Int,

    // ---- Filters (cascaded biquad second-order sections) ------------------
    val highpassSos: List<DoubleArray>,
    val lowpassSos: List<DoubleArray>,
    val vocalBandpassSos: List<DoubleArray> = emptyList(),

    // ---- Spectral-gating denoiser ------------------------------------------
    val denoiseNFft: Int = 1024,                 // FFT size
    val denoiseHop: Int = 256,                   // STFT hop
    val denoisePercentile: Double = 15.0,        // per-bin noise-floor percentile
    val denoiseOversubtraction: Double = 1.5,    // oversubtraction factor
    val denoiseMinGainLinear: Double = 0.1,      // per-bin gain floor (linear)
    val denoiseNormFloor: Double = 0.01,         // normalisation floor

    // ---- Normalisation ----------------------------------------------------
    val targetRmsDbfs: Double,
    val maxGainDb: Double,

    // ---- Deep-vocal quiet boost -------------------------------------------
    val deepVocalTargetRmsDbfs: Double = -16.0,
    val deepVocalMaxGainDb: Double = 40.0,
    val deepVocalTriggerRmsDbfs: Double = -38.0,

    // ---- Tonal-prominence boost -------------------------------------------
    val tonalProminenceMinDb: Double = 7.5,
    val tonalBandLoHz: Double = 350.0,
    val tonalBandHiHz: Double = 5200.0,

    // ---- Noise gate -------------------------------------------------------
    val noiseGateFloorDbfs: Double,

    // ---- Softness / shape -------------------------------------------------
    val softKneeDrive: Double,
    val crestMinDb: Double,

    // ---- Fusion weight ----------------------------------------------------
    val farPassWeight: Double,

    // ---- Temporal smoothing -----------------------------------------------
    val temporalMinHits: Int,
    val temporalSubThreshold: Double,
    val temporalFloor: Double,
    val temporalCoherenceBonus: Double,
    val temporalMaxScore: Double,

    // ---- Replay-render loudness target + limiter ceiling ------------------
    val replayTargetRmsDbfs: Double = -14.0,
    val replayLimiterCeiling: Double = 0.95,
)
