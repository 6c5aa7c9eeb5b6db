/*
 * Builds the app's Material 3 theme from a fixed light or dark base scheme, which a palette list
 * can recolor. AudioTheme computes the scheme through audioColorScheme and publishes the palette
 * in LocalThemePalette. The two gradient getters at the end read that local and rebuild their
 * brushes from the same palette and the resolved primary colors. Palette colors pass through
 * readableThemeAccent, which uses themeContrast to push each accent toward white or black until it
 * meets a minimum contrast against the background or container it sits on.
 */
package br.com.velvidor.audiomp3

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance

/**
 * Primary of the dark base scheme; the light base uses its own primary.
 */
val BrandPurple = Color(0xFFA38BFA)
/**
 * Holds the palette given to AudioTheme, and is null outside it or when no palette is given. Being
 * a static local, a change recomposes everything under the provider, not only the code that reads
 * it.
 */
val LocalThemePalette = staticCompositionLocalOf<List<Color>?> { null }

@Composable
fun AudioTheme(
    dark: Boolean = false,
    palette: List<Color>? = null,
    content: @Composable () -> Unit
) {
    // Keyed on both inputs, so the scheme and its contrast searches rerun only when the mode or
    // the palette instance changes.
    val scheme = remember(dark, palette) { audioColorScheme(dark, palette) }
    val corner = PlayXCorner
    CompositionLocalProvider(LocalThemePalette provides palette) {
        // Every shape size gets the same corner, so small and large components round alike.
        MaterialTheme(
            colorScheme = scheme,
            shapes = Shapes(
                extraSmall = corner,
                small = corner,
                medium = corner,
                large = corner,
                extraLarge = corner
            ),
            content = content
        )
    }
}

/**
 * Picks a fixed dark or light base. Without a palette it only tints the outlines toward the base
 * primary. A non-empty palette replaces the primary, secondary and tertiary roles with
 * contrast-checked palette colors.
 */
fun audioColorScheme(dark: Boolean, palette: List<Color>?): ColorScheme = if (dark) {
    darkColorScheme(
        primary = BrandPurple,
        onPrimary = Color(0xFF21163C),
        primaryContainer = Color(0xFF393049),
        onPrimaryContainer = Color(0xFFEADDFF),
        background = Color(0xFF1E1E1E),
        onBackground = Color(0xFFF2F2F2),
        surface = Color(0xFF252526),
        onSurface = Color(0xFFF2F2F2),
        surfaceVariant = Color(0xFF333333),
        onSurfaceVariant = Color(0xFFCCCCCC),
        outline = Color(0xFF777777),
        outlineVariant = Color(0xFF414141),
        surfaceContainer = Color(0xFF252526),
        surfaceContainerHigh = Color(0xFF2D2D2D),
        surfaceContainerLow = Color(0xFF252526)
    )
} else {
    lightColorScheme(
        primary = Color(0xFF6F4BFF),
        onPrimary = Color.White,
        primaryContainer = Color(0xFFEBE7FF),
        onPrimaryContainer = Color(0xFF4B2CCF),
        background = Color(0xFFF7F7FB),
        onBackground = Color(0xFF17151F),
        surface = Color.White,
        onSurface = Color(0xFF17151F),
        surfaceVariant = Color(0xFFF2F0FA),
        onSurfaceVariant = Color(0xFF797484),
        outline = Color(0xFFAAA4B5),
        outlineVariant = Color(0xFFE5E1ED),
        surfaceContainer = Color.White,
        surfaceContainerHigh = Color(0xFFF2F0FA),
        surfaceContainerLow = Color(0xFFF2F0FA)
    )
}.let { base ->
    if (palette.isNullOrEmpty()) {
        // With no palette, the outline takes 35% of primary, and the outline variant is a 20%
        // blend of surface toward primary.
        base.copy(
            outline = lerp(base.outline, base.primary, 0.35f),
            outlineVariant = lerp(base.surface, base.primary, 0.2f)
        )
    } else {
        // Only the first two entries of this result are read, and the secondary accent also fills
        // the tertiary roles.
        val enriched = themeActionColors(palette, base.primary)
        // Accents must reach 6:1 contrast on dark backgrounds and 4.8:1 on light ones, both
        // stricter than the 4.5 default.
        val accent = readableThemeAccent(enriched[0], base.background, if (dark) 6f else 4.8f)
        val secondary = readableThemeAccent(enriched[1], base.background, if (dark) 6f else 4.8f)
        // Containers are the surface tinted 22% toward the accent in dark mode and 12% in light
        // mode. Their on-colors are the accent itself, made readable against that tint at the
        // default 4.5.
        val accentedSurface = lerp(base.surface, accent, if (dark) 0.22f else 0.12f)
        val secondarySurface = lerp(base.surface, secondary, if (dark) 0.22f else 0.12f)
        // Text on the accent is near-black in dark mode, where accents that fail contrast are
        // pushed toward white, and white in light mode.
        val onAccent = if (dark) Color(0xFF141419) else Color.White
        base.copy(
            primary = accent,
            onPrimary = onAccent,
            primaryContainer = accentedSurface,
            onPrimaryContainer = readableThemeAccent(accent, accentedSurface),
            secondary = secondary,
            onSecondary = onAccent,
            secondaryContainer = secondarySurface,
            onSecondaryContainer = readableThemeAccent(secondary, secondarySurface),
            tertiary = secondary,
            onTertiary = onAccent,
            tertiaryContainer = secondarySurface,
            onTertiaryContainer = readableThemeAccent(secondary, secondarySurface),
            outline = lerp(base.outline, accent, 0.35f),
            outlineVariant = lerp(base.surface, accent, 0.2f)
        )
    }
}

/**
 * Ratio of the lighter relative luminance plus 0.05 to the darker one plus 0.05, as in WCAG, so
 * argument order does not matter. White on black gives 1.05 / 0.05 = 21, and identical colors give
 * 1.
 */
fun themeContrast(first: Color, second: Color): Float {
    val a = first.luminance()
    val b = second.luminance()
    return (maxOf(a, b) + 0.05f) / (minOf(a, b) + 0.05f)
}

/** Blends [color] toward white or black until it reaches [minimum] contrast against [background]. */
fun readableThemeAccent(
    color: Color,
    background: Color,
    minimum: Float = 4.5f
): Color {
    // Colors that already pass are returned unchanged.
    if (themeContrast(color, background) >= minimum) return color
    // Backgrounds with luminance below 0.4 push the color toward white, lighter ones toward black.
    val target = if (background.luminance() < 0.4f) Color.White else Color.Black
    var low = 0f
    var high = 1f
    // Binary search on the blend amount: each pass halves [low, high], keeping high at a passing
    // amount and low at a failing one, so after 16 passes the interval is 1/65536 wide. For
    // example, if a 0.3 blend is the first to pass, midpoint 0.5 passes (high = 0.5), then 0.25
    // fails (low = 0.25), and the search converges on 0.3.
    repeat(16) {
        val amount = (low + high) * 0.5f
        val candidate = lerp(color, target, amount)
        if (themeContrast(candidate, background) >= minimum) high = amount
        else low = amount
    }
    // Returning high gives the smallest passing blend found. If even the pure target fails, high
    // never moves and the target itself is returned.
    return lerp(color, target, high)
}

/**
 * Horizontal gradient across themeActionColors of the current palette and primary, cached until
 * either of them changes.
 */
val ThemeAccentGradient: Brush
    @Composable get() {
        val palette = LocalThemePalette.current
        val primary = MaterialTheme.colorScheme.primary
        return remember(palette, primary) { Brush.horizontalGradient(themeActionColors(palette, primary)) }
    }

val ThemeSurfaceGradient: Brush
    @Composable get() {
        val palette = LocalThemePalette.current
        val container = MaterialTheme.colorScheme.primaryContainer
        val primary = MaterialTheme.colorScheme.primary
        // With no palette, two equal container stops give a flat fill. Otherwise the action colors
        // at 12% alpha give a faint tint.
        return remember(palette, container, primary) {
            Brush.horizontalGradient(
                palette?.let {
                    themeActionColors(it, primary).map { color -> color.copy(alpha = 0.12f) }
                } ?: listOf(container, container)
            )
        }
    }
