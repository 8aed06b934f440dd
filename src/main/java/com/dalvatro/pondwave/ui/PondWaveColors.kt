/*
 * Immutable bundle of nine Compose colors covering background, cards, accent, text, borders and
 * danger styling.
 */
package com.dalvatro.pondwave.ui

import androidx.compose.ui.graphics.Color

data class PondWaveColors(val background:Color,val card:Color,val elevated:Color,val accent:Color,val text:Color,val muted:Color,val border:Color,val dangerBg:Color,val dangerText:Color)
