/*
 * Immutable value holding one state's chorus level and headline, with temperature, humidity,
 * 24-hour rain and the count of active species.
 */
package com.dalvatro.pondwave.model

data class ChorusForecast(
    val state: String,
    val chorusLevel: String,
    val headline: String,
    val tempF: Double,
    val humidityPct: Int,
    val rain24hIn: Double,
    val activeSpeciesCount: Int,
)
