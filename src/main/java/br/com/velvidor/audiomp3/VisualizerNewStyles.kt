/*
 * Draws three spinning outline shapes whose size follows the spectrum: a figure-eight, stacked
 * triangles and a five-lobed star. Any other style draws nothing. phase becomes an angle, so each
 * shape turns as the caller advances it. Paths from the cache are rewound and refilled on each
 * call rather than allocated. Each layer is stroked twice: first a wide, faint glow, then a thin,
 * brighter line.
 */
package br.com.velvidor.audiomp3

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

fun DrawScope.drawNewCreativeStyle(
    style: VisualizerStyle,
    frame: AudioVisualizationFrame,
    colors: List<Color>,
    phase: Float,
    cache: CreativeStyleCache,
) {
    val turn = phase * PI.toFloat() * 2f
    val side = size.minDimension
    val bands = frame.bands
    // This is the mean of all bands. For an empty array, coerceAtLeast makes the result 0 / 1 = 0
    // instead of dividing by zero.
    val level = bands.sum() / bands.size.coerceAtLeast(1)
    val gradient = Brush.horizontalGradient(colors)

    when (style) {
        VisualizerStyle.INFINITY -> {
            // Figure-eight curves modulated by the spectrum
            repeat(3) { layer ->
                val path = cache.paths[layer]
                path.rewind()
                repeat(129) { point ->
                    val angle = point / 128f * PI.toFloat() * 2f
                    // Spreads points 0–128 across the spectrum. With 32 bands, point 128 gives 32
                    // × 128 / 129 = 31, the last band.
                    val band = bands.getOrElse(bands.size * point / 129) { 0f }
                    val radius = size.width * (0.30f + layer * 0.024f + band * 0.05f)
                    val spin = turn * 0.2f
                    // x follows cos of the angle and y follows sin of twice the angle, tracing two
                    // lobes that cross at the center. x scales with width, y with the shorter
                    // side.
                    val offset = Offset(
                        cos(angle + spin) * radius,
                        sin((angle + spin) * 2f) * ((0.19f + layer * 0.022f + band * 0.05f) * side),
                    )
                    val position = center + offset
                    if (point == 0) path.moveTo(position.x, position.y) else path.lineTo(position.x, position.y)
                }
                path.close()
                drawPath(path, gradient, 0.10f, style = Stroke(width = 7.dp.toPx()))
                // The glow is drawn at 10% opacity, then the line at 0.90, 0.70 and 0.50 for
                // layers 0–2.
                drawPath(path, gradient, 0.90f - layer * 0.20f, style = Stroke(width = 1.7.dp.toPx()))
            }
        }

        VisualizerStyle.PRISM -> {
            // The first color is appended so the sweep ends where it began. colors must be
            // non-empty or first() throws.
            val rainbow = Brush.sweepGradient(colors + colors.first(), center)
            repeat(5) { layer ->
                val path = cache.paths[0]
                path.rewind()
                val radius = side * (0.14f + layer * 0.05f + level * 0.055f)
                repeat(4) { point ->
                    val angle = -PI.toFloat() / 2f + point % 3 / 3f * PI.toFloat() * 2f +
                        turn * 0.2f + layer * 0.12f
                    val position = center + Offset(cos(angle), sin(angle)) * radius
                    if (point == 0) path.moveTo(position.x, position.y) else path.lineTo(position.x, position.y)
                }
                path.close()
                drawPath(path, rainbow, 0.08f, style = Stroke(width = 8.dp.toPx()))
                // The line widens by one dp per unit of average level.
                drawPath(path, rainbow, 0.90f - layer * 0.10f, style = Stroke(width = (1.2f + level).dp.toPx()))
            }
        }

        VisualizerStyle.STAR -> {
            val rainbow = Brush.sweepGradient(colors + colors.first(), center)
            repeat(3) { layer ->
                val path = cache.paths[layer]
                path.rewind()
                repeat(129) { point ->
                    val angle = point / 128f * PI.toFloat() * 2f
                    val band = bands.getOrElse(bands.size * point / 129) { 0f }
                    // cos(5θ) gives five lobes. With silence, layer 0 reaches 0.285 of side at a
                    // tip and 0.195 at a valley.
                    val valley = 0.24f + layer * 0.035f +
                        cos(angle * 5f) * (0.045f + level * 0.04f) +
                        band * 0.055f
                    val position = center + Offset(cos(angle + turn * 0.2f), sin(angle + turn * 0.2f)) *
                        (valley * side)
                    if (point == 0) path.moveTo(position.x, position.y) else path.lineTo(position.x, position.y)
                }
                path.close()
                drawPath(path, rainbow, 0.10f, style = Stroke(width = 8.dp.toPx()))
                drawPath(path, rainbow, 0.90f - layer * 0.20f, style = Stroke(width = 1.6.dp.toPx()))
            }
        }

        else -> Unit
    }
}
