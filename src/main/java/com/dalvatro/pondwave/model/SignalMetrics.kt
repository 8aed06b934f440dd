/*
 * Holds one immutable set of audio level measurements and detector flags, defaulting to -90 dBFS
 * levels, zero gain, chorus index 1 and both flags off.
 */
package com.dalvatro.pondwave.model

data class SignalMetrics(
    val rmsDbfs: Double = -90.0,
    val peakDbfs: Double = -90.0,
    val crestDb: Double = 0.0,              // peak - rms (dB)
    val snrDb: Double = 0.0,
    val dutyCycle: Double = 0.0,
    val usgsChorusIndex: Int = 1,
    val appliedGainDb: Double = 0.0,
    val farFieldActive: Boolean = false,
    val tonalProminenceDb: Double = 0.0,
    val ultraFaintVocalActive: Boolean = false,
)
