/*
 * Immutable alert record holding level, title, summary and lookalike-check text, all as plain
 * strings.
 */
package com.dalvatro.pondwave.model

data class SafetyAlert(
    val level: String,
    val title: String,
    val summary: String,
    val lookalikeCheck: String
)
