/*
 * Defines the app's design tokens as top-level constants and wires them into Compose. Surface,
 * text and accent colors feed ScDarkColors, which SyvaTixTheme hands to MaterialTheme together
 * with ScShapes, so screens inside that composable read them through MaterialTheme.colorScheme and
 * MaterialTheme.shapes. The success color has no Material role, so it travels through the
 * LocalScSuccess composition local instead. The text styles and the legacy light palette are not
 * passed to the theme, so callers reference them directly.
 */
package com.syvatix.app

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── SyvaTix Design Tokens ──
// Minimal, utility-focused palette. Amber accent on dark surfaces.

// Surfaces
val ScBase = Color(0xFF0E1013)           // App background
val ScSurfaceElevated = Color(0xFF171A1F) // Elevated containers
val ScSurfaceTonal = Color(0xFF232830)    // Tonal containers
val ScOutline = Color(0xFF3A414B)         // Strong divider
/**
 * Same value as ScSurfaceTonal; it becomes outlineVariant, while ScSurfaceTonal fills
 * surfaceVariant and the tonal containers.
 */
val ScOutlineSubtle = Color(0xFF232830)   // Subtle border

// Text
val ScTextPrimary = Color(0xFFF2F3F5)     // Near-white
val ScTextSecondary = Color(0xFF9BA3AD)   // Muted grey
val ScTextTertiary = Color(0xFF7D8590)

// Accent — Amber
val ScAmber = Color(0xFFF5A623)          // Primary accent
/**
 * Same value as ScBase, so text on amber-filled elements uses the app background color.
 */
val ScOnAmber = Color(0xFF0E1013)        // Text on accent
val ScError = Color(0xFFF2B8B5)          // Error
val ScErrorContainer = Color(0xFF8C1D18)
val ScOnErrorContainer = Color(0xFFF9DEDC)
val ScSuccess = Color(0xFF4CAF50)        // Success confirmation

/**
 * Static local read through LocalScSuccess.current, defaulting to ScSuccess when no provider is
 * present. Because it is static, providing a new value recomposes the whole provided subtree
 * rather than only the readers.
 */
val LocalScSuccess = staticCompositionLocalOf { ScSuccess }

// ── Material3 Dark ColorScheme ──

val ScDarkColors = darkColorScheme(
    primary = ScAmber,
    onPrimary = ScOnAmber,
    primaryContainer = ScSurfaceTonal,
    onPrimaryContainer = ScTextPrimary,
    secondaryContainer = ScSurfaceTonal,
    onSecondaryContainer = ScTextPrimary,
    background = ScBase,
    onBackground = ScTextPrimary,
    surface = ScBase,
    onSurface = ScTextPrimary,
    surfaceVariant = ScSurfaceTonal,
    onSurfaceVariant = ScTextSecondary,
    error = ScError,
    onError = ScErrorContainer,
    errorContainer = ScErrorContainer,
    onErrorContainer = ScOnErrorContainer,
    outline = ScOutline,
    outlineVariant = ScOutlineSubtle,
    scrim = ScBase,
    surfaceContainer = ScSurfaceElevated,
    surfaceContainerHigh = ScSurfaceElevated,
    surfaceContainerHighest = ScSurfaceTonal,
    surfaceContainerLow = ScBase,
    surfaceContainerLowest = ScBase
)

// ── Shapes ──

val ScShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(28.dp)
)

// ── Typography ──

val ScTitleBar = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.SemiBold, color = ScTextPrimary)

/**
 * Both price styles carry ScAmber in the TextStyle itself, so text using them is amber unless the
 * caller overrides color.
 */
val ScPriceGrid = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold, color = ScAmber)
val ScPriceDetail = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.Bold, color = ScAmber)

// Legacy light palette and its aliases
val RnBackground         = Color(0xFFFDFDFD)
val RnCard               = Color.White
val RnInputBg            = Color(0xFFF0F0F0)
val RnBorder             = Color(0xFFF6F6F6)
val RnText               = Color.Black
val RnTextSecondary      = Color(0xFF666666)
val RnPrimaryBlue        = Color(0xFFA75AC6)
val RnSuccess            = Color(0xFF3FB950)
val RnError              = Color(0xFFF85149)
/**
 * These aliases hold the same Color values as the Rn palette, so editing an Rn value also changes
 * its alias.
 */
val DarkBackground       = RnBackground
val DarkSurface          = RnCard
val DarkSurfaceHigh      = RnInputBg
val AccentBlue           = RnPrimaryBlue
val TextMuted            = RnTextSecondary

// ── Theme composable ──

// Always applies the dark scheme; the system setting is read but not used.
@Composable
fun SyvaTixTheme(
    content: @Composable () -> Unit
) {
    isSystemInDarkTheme()
    // Provides the same value as the local's default; changing it here changes the success color
    // for everything under the theme.
    CompositionLocalProvider(LocalScSuccess provides ScSuccess) {
        // No typography is passed, so MaterialTheme's default typography applies; the Sc text
        // styles above are not part of it.
        MaterialTheme(
            colorScheme = ScDarkColors,
            shapes = ScShapes,
            content = content
        )
    }
}
