/*
 * Immutable record pairing an id, label and category with a low-to-high Hz band and a model index.
 */
package com.dalvatro.pondwave.model

data class DistractorEntry(
    val id: String,
    val label: String,
    val category: String,
    val hzLow: Double,
    val hzHigh: Double,
    val modelIndex: Int,
)
