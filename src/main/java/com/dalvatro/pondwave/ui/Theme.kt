/*
 * Defines two colour sets and hands them out together through PondWaveTheme: a green wetland look
 * and a black-and-red look. Each look pairs an app-specific PondWaveColors palette with a Material
 * 3 colour scheme built from that palette's own fields, so both stay consistent. PondWaveTheme
 * picks both from one flag, installs the scheme as the MaterialTheme, and passes the matching
 * palette into its content lambda. Composables such as SpectrogramCanvas take that palette as a
 * parameter.
 */
package com.dalvatro.pondwave.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Colours are passed by position, so their order must match the PondWaveColors constructor.
 */
internal val WetlandDarkPalette = PondWaveColors(
    Color(0xFF07130F),
    Color(0xFF112921),
    Color(0xFF0C1E18),
    Color(0xFF34D399),
    Color(0xFFECFDF5),
    Color(0xFF93C5B2),
    Color(0x4534D399),
    Color(0x38DC2626),
    Color(0xFFF87171),
)

/**
 * Every colour here has zero green and blue, apart from small green amounts in the brighter reds.
 */
internal val OledRedLightPalette = PondWaveColors(
    Color(0xFF000000),
    Color(0xFF140000),
    Color(0xFF0A0000),
    Color(0xFFEF0000),
    Color(0xFFFF2A00),
    Color(0xFFCC1000),
    Color(0x66DC0000),
    Color(0x4CDC0000),
    Color(0xFFFF1A00),
)

/**
 * Every surface and container role is set explicitly to black or dark red, so no darkColorScheme
 * default colour can show through.
 */
internal val RedLightScheme = darkColorScheme(
    primary = OledRedLightPalette.accent,
    onPrimary = Color(0xFF000000),
    primaryContainer = Color(0xFF330000),
    onPrimaryContainer = OledRedLightPalette.text,
    secondary = Color(0xFFCC0000),
    onSecondary = Color(0xFF000000),
    secondaryContainer = Color(0xFF280000),
    onSecondaryContainer = OledRedLightPalette.text,
    tertiary = Color(0xFFB30000),
    onTertiary = Color(0xFF000000),
    tertiaryContainer = Color(0xFF220000),
    onTertiaryContainer = OledRedLightPalette.text,
    background = OledRedLightPalette.background,
    onBackground = OledRedLightPalette.text,
    surface = OledRedLightPalette.card,
    onSurface = OledRedLightPalette.text,
    surfaceVariant = Color(0xFF1E0000),
    onSurfaceVariant = OledRedLightPalette.muted,
    outline = Color(0xFF990000),
    outlineVariant = Color(0xFF450000),
    error = OledRedLightPalette.dangerText,
    onError = Color(0xFF000000),
    errorContainer = Color(0xFF3B0000),
    onErrorContainer = OledRedLightPalette.text,
    surfaceContainerLowest = Color(0xFF000000),
    surfaceContainerLow = Color(0xFF0A0000),
    surfaceContainer = Color(0xFF140000),
    surfaceContainerHigh = Color(0xFF1E0000),
    surfaceContainerHighest = Color(0xFF280000),
)

/**
 * Roles not listed here, such as primaryContainer, error and the surfaceContainer levels, keep
 * darkColorScheme's default colours.
 */
internal val WetlandDarkScheme = darkColorScheme(
    primary = WetlandDarkPalette.accent,
    onPrimary = Color.Black,
    secondary = Color(0xFF10B981),
    onSecondary = Color.Black,
    secondaryContainer = Color(0xFF17382D),
    onSecondaryContainer = WetlandDarkPalette.text,
    tertiary = Color(0xFF34D399),
    onTertiary = Color.Black,
    background = WetlandDarkPalette.background,
    onBackground = WetlandDarkPalette.text,
    surface = WetlandDarkPalette.card,
    onSurface = WetlandDarkPalette.text,
    surfaceVariant = WetlandDarkPalette.elevated,
    onSurfaceVariant = WetlandDarkPalette.muted,
    outline = Color(0xFF2D6A54),
    outlineVariant = Color(0xFF194234),
)

@Composable
internal fun PondWaveTheme(dark: Boolean, content: @Composable (PondWaveColors) -> Unit) {
    // When dark is true, the red palette and RedLightScheme are used. Otherwise both come from the
    // wetland set, so the palette and scheme always match.
    val palette = if (dark) OledRedLightPalette else WetlandDarkPalette
    val scheme = if (dark) RedLightScheme else WetlandDarkScheme
    MaterialTheme(colorScheme = scheme) {
        content(palette)
    }
}
