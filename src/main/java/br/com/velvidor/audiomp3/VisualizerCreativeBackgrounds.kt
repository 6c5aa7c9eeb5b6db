/*
 * Draws the animated background for the fireflies and contours effects, and draws nothing for any
 * other effect. Each firefly drifts around a seeded home position by sine and cosine wobble driven
 * by the frame's ambient phase, then passes through the caller's warp function. Its size and alpha
 * pulse over time. Contours are handed to drawBeatContours with the same inputs.
 */
package br.com.velvidor.audiomp3

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

internal fun DrawScope.drawCreativeBackground(
    effect: VisualizerEffect,
    frame: ParticleFrame,
    colors: List<Color>,
    opacity: Float,
    warp: (Offset) -> Offset,
    cache: CreativeBackgroundCache
) {
    // ambientPhase times 2π gives radians, so a phase of 0.25 becomes about 1.571.
    val globalTime = frame.ambientPhase * 6.2831855f
    val minDimension = size.minDimension
    when (effect) {
            VisualizerEffect.FIREFLIES -> {
                // The firefly count comes from seedX, and seedY is read at the same index, so
                // seedY must be at least as long. A seed of 0 lands at 3% of the width and a seed
                // of 1 lands at 97%.
                cache.seedX.indices.forEach { index ->
                    val x = size.width * (cache.seedX[index] * 0.94f + 0.03f) +
                        sin(globalTime + index) * minDimension * 0.035f
                    val y = size.height * (cache.seedY[index] * 0.92f + 0.04f) +
                        cos(globalTime * 2f + index) * minDimension * 0.045f
                    val position = warp(Offset(x, y))
                    // Shifts the sine into the range 0..1, and the index times 1.7 offset keeps
                    // fireflies from pulsing in step.
                    val pulse = sin(globalTime * 3f + index * 1.7f) * 0.5f + 0.5f
                    val color = paletteColor(colors, cache.seedX[index])
                    // The radius is 1 to 2.5 dp plus the treble value, so a full pulse with treble
                    // 0.5 gives 3 dp.
                    val radius = (1f + pulse * 1.5f + frame.treble).dp.toPx()
                    // Soft glow halo around each firefly.
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(color.copy(alpha = (0.08f + 0.12f * pulse) * opacity), Color.Transparent),
                            center = position,
                            radius = radius * 5f
                        ),
                        radius = radius * 5f,
                        center = position
                    )
                    // The core dot's alpha runs from 0.2 to 0.85, scaled by opacity.
                    drawCircle(
                        color = color,
                        radius = radius,
                        center = position,
                        alpha = (0.2f + 0.65f * pulse) * opacity
                    )
                }
            }

            VisualizerEffect.CONTOURS -> drawBeatContours(frame, colors, opacity, warp, cache)

            else -> Unit
    }
}
