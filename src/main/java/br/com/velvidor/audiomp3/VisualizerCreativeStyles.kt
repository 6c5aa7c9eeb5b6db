/*
 * Draws the foreground shapes for the orbital and flower styles from the frame's band values. It
 * hands three other styles to drawNewCreativeStyle. The path functions reuse Path objects held in
 * the cache and rewind them on every call, so the cache must provide at least three paths. The
 * flower also reads circleX and circleY at indices 0 to 128. bandAt turns any position into a
 * value interpolated around the band list, treating the list as a loop.
 */
package br.com.velvidor.audiomp3

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * One full turn in radians.
 */
private const val STYLE_TURN = (PI * 2f).toFloat()

internal fun DrawScope.drawCreativeStyle(
    style: VisualizerStyle,
    frame: AudioVisualizationFrame,
    colors: List<Color>,
    phase: Float,
    cache: CreativeStyleCache
) {
    // Skips drawing when the canvas has no area or the palette is empty, because the brushes below
    // read colors.first().
    if (size.minDimension <= 0f || colors.isEmpty()) return
    when (style) {
        VisualizerStyle.SPEAKER -> drawSpeakerStyle(frame, colors, cache.speaker)
        VisualizerStyle.ORBITAL -> drawOrbitalSpectrum(frame, colors, phase, cache)
        VisualizerStyle.FLOWER -> drawHarmonicFlower(frame, colors, phase, cache)
        VisualizerStyle.PRISM, VisualizerStyle.INFINITY, VisualizerStyle.STAR ->
            drawNewCreativeStyle(style, frame, colors, phase, cache)
        else -> Unit
    }
}

/**
 * Wraps the position into [0, 1), scales it by the band count and interpolates linearly between
 * neighbouring bands, with the last band wrapping to the first. With 4 bands, position 1.375 gives
 * 1.5, which is halfway between bands 1 and 2. Position -0.25 maps to 0.75. At least one band is
 * required.
 */
private fun AudioVisualizationFrame.bandAt(position: Float): Float {
    val scaled = (position % 1f + 1f) % 1f * bands.size
    // The coercion keeps the index valid if float rounding makes the scaled value equal the band
    // count.
    val low = scaled.toInt().coerceAtMost(bands.lastIndex)
    val next = (low + 1) % bands.size
    return bands[low] + (bands[next] - bands[low]) * (scaled - low)
}

private fun DrawScope.drawOrbitalSpectrum(
    frame: AudioVisualizationFrame,
    colors: List<Color>,
    time: Float,
    cache: CreativeStyleCache
) {
    // The ellipse scale is 36% of the shorter side.
    val base = size.minDimension * 0.36f
    val rotation = time * STYLE_TURN
    repeat(3) { ring ->
        val angle = rotation * 0.2f + ring * PI.toFloat() / 3f
        val spinX = cos(angle)
        val spinY = sin(angle)
        val path = cache.paths[ring]
        path.rewind()
        var startX = 0f
        var startY = 0f
        var previousDrawnX = 0f
        var previousDrawnY = 0f
        val samples = 128
        // Runs 129 samples, because step 128 reaches position 1 and lands a full turn after step
        // 0.
        for (step in 0..samples) {
            val position = step / samples.toFloat()
            // Each ring reads the band list offset by a third, so the three rings react to
            // different bands.
            val value = frame.bandAt(position + ring / 3f)
            val longitude = position * STYLE_TURN + rotation
            // The ellipse is much wider (0.91) than it is tall (0.34), and louder bands push both
            // axes outward.
            val localX = cos(longitude) * base * (0.91f + value * 0.25f)
            val localY = sin(longitude) * base * (0.34f + value * 0.14f)
            // Rotates the local point by the ring's tilt angle around the canvas centre.
            val x = center.x + (localX * spinX - localY * spinY)
            val y = center.y + (localX * spinY + localY * spinX)
            if (step == 0) {
                path.moveTo(x, y)
                startX = x; startY = y
                previousDrawnX = x; previousDrawnY = y
            } else {
                // Curve through the midpoints of consecutive samples for a smooth ring.
                val midX = (previousDrawnX + x) * 0.5f
                val midY = (previousDrawnY + y) * 0.5f
                // Uses the previous sample as the control point and ends at the midpoint, which
                // smooths corners between samples.
                path.quadraticTo(previousDrawnX, previousDrawnY, midX, midY)
                previousDrawnX = x; previousDrawnY = y
            }
        }
        // Curves from the last sample back to the start so the closed ring has no kink.
        path.quadraticTo(previousDrawnX, previousDrawnY, startX, startY)
        path.close()
        // Repeating the first colour at the end makes the sweep gradient meet itself without a
        // seam.
        val ribbonBrush = Brush.sweepGradient(colors + colors.first(), center)
        // A wide, faint stroke under the thin, bright stroke gives the ring a glow.
        drawPath(path, ribbonBrush, alpha = 0.10f, style = Stroke(width = 9.dp.toPx(), cap = StrokeCap.Round))
        drawPath(path, ribbonBrush, alpha = 0.90f, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round))
        // Two beads per ring sit π apart, and each bead is 2 to 5 dp depending on its band value.
        repeat(2) { bead ->
            val position = ring / 3f + bead * 0.1f
            val value = frame.bandAt(position)
            val phase = rotation + ring * 1.7f + bead * PI.toFloat()
            val localX = cos(phase) * base * (0.91f + value * 0.25f)
            val localY = sin(phase) * base * (0.34f + value * 0.14f)
            drawCircle(paletteColor(colors, ring / 3f + bead * 0.2f), (2f + value * 3f).dp.toPx(), Offset(center.x + (localX * spinX - localY * spinY), center.y + (localX * spinY + localY * spinX)))
        }
    }
}

private fun DrawScope.drawHarmonicFlower(
    frame: AudioVisualizationFrame,
    colors: List<Color>,
    time: Float,
    cache: CreativeStyleCache
) {
    val base = size.minDimension
    val rotation = time * STYLE_TURN * 0.2f
    val spinX = cos(rotation)
    val spinY = sin(rotation)
    val outer = cache.paths[0]
    val inner = cache.paths[1]
    val fill = cache.paths[2]
    // All three paths are rebuilt from scratch because they persist in the cache between frames.
    outer.rewind(); inner.rewind(); fill.rewind()
    repeat(2) { pathIndex ->
        val path = if (pathIndex == 0) outer else inner
        for (step in 0..128) {
            // The inner outline is traced in reverse, so the fill path runs outward around the
            // outer edge and back around the inner edge, filling only the band between them.
            val index = if (pathIndex == 0) step else 128 - step
            val position = index / 128f
            val angle = position * STYLE_TURN
            val band = frame.bandAt(position)
            // cos(6θ) makes six petals whose phase wobbles over time. With band 0 and a petal tip,
            // the outer radius is 0.345 of the base, and the inner radius shrinks by 0.69 −
            // 0.12·band.
            val radius = (cos(angle * 6f + sin(time * STYLE_TURN) * 0.25f) * 0.055f + 0.29f + band * 0.075f) *
                base * (if (pathIndex == 0) 1f else 0.69f - band * 0.12f)
            // circleX and circleY supply the unit-circle direction for each of the 129 indices.
            val localX = cache.circleX[index] * radius
            val localY = cache.circleY[index] * radius
            val x = center.x + (localX * spinX - localY * spinY)
            val y = center.y + (localX * spinY + localY * spinX)
            if (step == 0) path.moveTo(x, y) else path.lineTo(x, y)
            // The fill path moves only once, at the outer start, and connects every later point
            // with a line.
            if (pathIndex == 0 && step == 0) fill.moveTo(x, y) else fill.lineTo(x, y)
        }
        path.close()
    }
    fill.close()
    val flowerBrush = Brush.sweepGradient(colors + colors.first(), center)
    drawPath(fill, flowerBrush, alpha = 0.30f)
    drawPath(outer, flowerBrush, alpha = 0.15f, style = Stroke(width = 9.dp.toPx()))
    drawPath(outer, flowerBrush, alpha = 0.95f, style = Stroke(width = 2.dp.toPx()))
    drawPath(inner, flowerBrush, alpha = 0.60f, style = Stroke(width = 1.dp.toPx()))
    // Twelve small dots circle the centre at 5% to 9.5% of the base, turning opposite to the
    // petals at 0.15 speed.
    repeat(12) { index ->
        val position = index / 12f
        val value = frame.bandAt(position)
        val angle = position * STYLE_TURN - time * STYLE_TURN * 0.15f
        val radius = 0.05f + value * 0.045f
        val x = center.x + cos(angle) * base * radius
        val y = center.y + sin(angle) * base * radius
        drawCircle(paletteColor(colors, position), (1f + value * 2f).dp.toPx(), Offset(x, y), alpha = 0.7f)
    }
}
