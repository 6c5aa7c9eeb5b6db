package br.com.velvidor.audiomp3

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/**
 * sourceColors must be non-empty because first() and last() throw otherwise. Each color is
 * darkened 4% toward black.
 */
class ThemeButtonPaint(sourceColors: List<Color>) {
    val colors: List<Color> = sourceColors.map { lerp(it, Color.Black, 0.04f) }
    val content: Color = Color.White
    val background: Brush = Brush.linearGradient(colors)
    val border: Color = lerp(colors.first(), Color.White, 0.35f)
    val glow: Color = lerp(colors.first(), colors.last(), 0.35f)
}
