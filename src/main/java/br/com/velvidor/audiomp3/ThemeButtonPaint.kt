package br.com.velvidor.audiomp3

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/**
 * sourceColors must be non-empty because first() and last() throw otherwise. Each color is
 * darkened 4% toward black.
 */
class ThemeButtonPaint(sourceColors: List<Color>) {
    val colors: List<Color> = sourceColors.map { lerp(it, Color.Black, 0.04f) }
    val content: Color = themeActionContent()
    val background: Brush = Brush.linearGradient(colors)
    val border: Color = lerp(colors.first(), Color.White, 0.35f)
    val glow: Color = lerp(colors.first(), colors.last(), 0.35f)
}

/*
 * Builds the two-colour gradient for theme buttons from the palette's first two entries, falling
 * back to the theme primary. Each colour is adjusted against a fixed dark content colour and then
 * tinted slightly toward white.
 */
internal fun themeActionColors(palette: List<Color>?, primary: Color): List<Color> {
    val startSource = palette?.getOrNull(0) ?: primary
    // With no second palette entry, the end colour is the start colour moved 20% toward white, so
    // a null palette still gives two stops.
    val endSource = palette?.getOrNull(1) ?: lerp(startSource, Color.White, 0.20f)
    return listOf(startSource, endSource).map { source ->
        lerp(
            readableThemeAccent(source, themeActionContent(), 6f),
            Color.White,
            0.10f,
        )
    }
}

internal fun themeActionContent(): Color = Color(0xFF1C2038)

@Composable
internal fun themeButtonPaint(): ThemeButtonPaint {
    val palette = LocalThemePalette.current
    val primary = MaterialTheme.colorScheme.primary
    // Keyed on palette and primary, so the colours are recomputed only when either one changes.
    return remember(palette, primary) {
        ThemeButtonPaint(themeActionColors(palette, primary))
    }
}
