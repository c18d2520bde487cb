/*
 * Defines six Material 3 color schemes, then QuizBankTheme picks one from an integer variant and a
 * high-contrast flag and hands it to the content through MaterialTheme. The schemes are built once
 * as private top-level values, so switching themes only swaps which object is passed. Any role a
 * scheme does not name keeps the default of lightColorScheme or darkColorScheme.
 */
package com.velrerel.quizbank.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Blue is the primary of the light scheme and BlueDark the primary of the dark scheme, and each is
 * referenced only by that one scheme.
 */
private val Blue = Color(0xFF1565C0)
private val BlueDark = Color(0xFF9CC6FF)

/**
 * Default light scheme, chosen for variant 1 when highContrast is false; each container pairs a
 * pale fill with a dark on-color for text on top.
 */
private val Light = lightColorScheme(
    primary = Blue, onPrimary = Color.White,
    primaryContainer = Color(0xFFD8E6FB), onPrimaryContainer = Color(0xFF0B2E5C),
    secondary = Color(0xFF4A6785),
    secondaryContainer = Color(0xFFE2ECF7), onSecondaryContainer = Color(0xFF16324F),
    background = Color(0xFFF6F8FC), onBackground = Color(0xFF1A1C1E),
    surface = Color(0xFFFFFFFF), onSurface = Color(0xFF1A1C1E),
    surfaceVariant = Color(0xFFEAEFF6), onSurfaceVariant = Color(0xFF55606C),
    error = Color(0xFFC62828), onError = Color.White,
    errorContainer = Color(0xFFFBE3E3), onErrorContainer = Color(0xFF5F1414),
    outline = Color(0xFFC9D3DF),
)

/**
 * Default dark scheme, used for variant 0 without high contrast and also as the fallback for any
 * unknown variant.
 */
private val Dark = darkColorScheme(
    primary = BlueDark, onPrimary = Color(0xFF00325B),
    primaryContainer = Color(0xFF12457F), onPrimaryContainer = Color(0xFFD8E6FB),
    secondary = Color(0xFFB2C7DE),
    secondaryContainer = Color(0xFF2C4258), onSecondaryContainer = Color(0xFFD8E6FB),
    background = Color(0xFF111417), onBackground = Color(0xFFE2E4E8),
    surface = Color(0xFF191C1F), onSurface = Color(0xFFE2E4E8),
    surfaceVariant = Color(0xFF2A3138), onSurfaceVariant = Color(0xFFB6C0CC),
    error = Color(0xFFFFB4AB), onError = Color(0xFF690005),
    errorContainer = Color(0xFF4E1515), onErrorContainer = Color(0xFFFFDAD6),
    outline = Color(0xFF46505A),
)

// 高对比配色
private val HighContrastLight = lightColorScheme(
    primary = Color(0xFF0A47A0), onPrimary = Color.White,
    primaryContainer = Color(0xFFD0E2FF), onPrimaryContainer = Color(0xFF001B3F),
    secondary = Color(0xFF2C4358),
    secondaryContainer = Color(0xFFD8E4EE), onSecondaryContainer = Color(0xFF0B1E2C),
    background = Color(0xFFFFFFFF), onBackground = Color(0xFF000000),
    surface = Color(0xFFFFFFFF), onSurface = Color(0xFF000000),
    surfaceVariant = Color(0xFFE2E8F0), onSurfaceVariant = Color(0xFF1A1C1E),
    error = Color(0xFFB00020), onError = Color.White,
    errorContainer = Color(0xFFFFDAD6), onErrorContainer = Color(0xFF410002),
    outline = Color(0xFF3A4048),
)

/**
 * High-contrast counterpart of Dark, with pure black background and surface, pure white on-colors,
 * and white text on containers.
 */
private val HighContrastDark = darkColorScheme(
    primary = Color(0xFFBBD6FF), onPrimary = Color(0xFF001B3F),
    primaryContainer = Color(0xFF2A5FA8), onPrimaryContainer = Color(0xFFFFFFFF),
    secondary = Color(0xFFC4D8EA),
    secondaryContainer = Color(0xFF3A4A5A), onSecondaryContainer = Color(0xFFFFFFFF),
    background = Color(0xFF000000), onBackground = Color(0xFFFFFFFF),
    surface = Color(0xFF000000), onSurface = Color(0xFFFFFFFF),
    surfaceVariant = Color(0xFF2A2A2A), onSurfaceVariant = Color(0xFFE0E0E0),
    error = Color(0xFFFFB4AB), onError = Color(0xFF690005),
    errorContainer = Color(0xFF5C0000), onErrorContainer = Color(0xFFFFDAD6),
    outline = Color(0xFFC0C0C0),
)

/**
 * Warm beige light scheme for variant 2; it has no high-contrast counterpart, so highContrast does
 * not change it.
 */
private val EyeCareLight = lightColorScheme(
    primary = Color(0xFF8A6D1F), onPrimary = Color.White,
    primaryContainer = Color(0xFFF0E3B2), onPrimaryContainer = Color(0xFF3A2E08),
    secondary = Color(0xFF6B5D3A),
    secondaryContainer = Color(0xFFEAE0C8), onSecondaryContainer = Color(0xFF2A220A),
    background = Color(0xFFF5EEDC), onBackground = Color(0xFF2A2517),
    surface = Color(0xFFFBF5E7), onSurface = Color(0xFF2A2517),
    surfaceVariant = Color(0xFFEAE0CC), onSurfaceVariant = Color(0xFF554C35),
    error = Color(0xFFB3261E), onError = Color.White,
    errorContainer = Color(0xFFF9DEDC), onErrorContainer = Color(0xFF410E0B),
    outline = Color(0xFFB4A88A),
)

/**
 * Green-tinted light scheme for variant 3, sharing its error colors with the beige scheme.
 */
private val GreenEyeCare = lightColorScheme(
    primary = Color(0xFF2E7D4F), onPrimary = Color.White,
    primaryContainer = Color(0xFFC2E8CF), onPrimaryContainer = Color(0xFF0B3D22),
    secondary = Color(0xFF4F6B5A),
    secondaryContainer = Color(0xFFD2E4D8), onSecondaryContainer = Color(0xFF10281B),
    background = Color(0xFFDCE8DC), onBackground = Color(0xFF1A231D),
    surface = Color(0xFFEAF2EA), onSurface = Color(0xFF1A231D),
    surfaceVariant = Color(0xFFD2DED4), onSurfaceVariant = Color(0xFF465048),
    error = Color(0xFFB3261E), onError = Color.White,
    errorContainer = Color(0xFFF9DEDC), onErrorContainer = Color(0xFF410E0B),
    outline = Color(0xFF9CA8A0),
)

// variant: 0=深色 1=浅色 2=护眼 3=绿色护眼；highContrast 只作用于 0 和 1
@Composable
fun QuizBankTheme(
    variant: Int = 0,
    highContrast: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Any variant outside 0 to 3, such as -1 or 4, lands in else and gets Dark with highContrast
    // ignored, while variant 1 with highContrast true yields HighContrastLight.
    val scheme = when (variant) {
        0 -> if (highContrast) HighContrastDark else Dark
        1 -> if (highContrast) HighContrastLight else Light
        2 -> EyeCareLight
        3 -> GreenEyeCare
        else -> Dark
    }
    // Composables inside content read these colors through MaterialTheme.colorScheme, and
    // typography and shapes stay at the MaterialTheme defaults.
    MaterialTheme(colorScheme = scheme, content = content)
}
