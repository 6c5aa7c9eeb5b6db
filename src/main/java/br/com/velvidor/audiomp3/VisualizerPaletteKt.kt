@file:JvmName("VisualizerPaletteKt")

package br.com.velvidor.audiomp3

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import kotlin.math.floor

/**
 * Only the fractional part counts, so positions may grow without bound. With four colors, 2.30
 * gives 0.30, scaled 1.2, 20% from colors[1] toward colors[2].
 */
fun paletteColor(colors: List<Color>, position: Float): Color {
    val value = position - floor(position)
    val scaled = value * colors.size
    val index = scaled.toInt().coerceAtMost(colors.lastIndex)
    return lerp(colors[index], colors[(index + 1) % colors.size], scaled - index)
}

/** Keeps every color readable when the background is light. */
fun visualizerColorsForBackground(colors: List<Color>, background: Color): List<Color> =
    if (background.luminance() > 0.5f) colors.map { readableThemeAccent(it, background, 3f) } else colors
