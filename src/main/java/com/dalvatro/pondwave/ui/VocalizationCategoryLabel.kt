/*
 * Turns a vocalization call category into a short display label: "mating" and "other_common" get
 * fixed wording, any other category shows with underscores as spaces and a capital first letter.
 */
package com.dalvatro.pondwave.ui

internal fun vocalizationCategoryLabel(category: String): String = when (category) {
    "mating" -> "Mating call"
    "other_common" -> "Common sound"
    else -> category.replace('_', ' ').replaceFirstChar { it.uppercase() }
}
