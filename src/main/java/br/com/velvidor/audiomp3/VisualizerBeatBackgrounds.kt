/*
 * Draws a beat-reactive contour background from a ParticleFrame. creativeBeatWave turns the
 * frame's pulses into a 0..1 level at a normalized radius. drawBeatContours samples that level for
 * each of ten rings to push, thicken and brighten its outline. It rebuilds the cache's single path
 * for every ring and draws it before moving on.
 */
package br.com.velvidor.audiomp3

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

// Strength of the pulse rings passing the given normalized position.
fun creativeBeatWave(frame: ParticleFrame, position: Float): Float {
    var level = 0f
    for (pulse in frame.pulses) {
        // Age is scaled to 0..1 over 1.4, so a pulse's ring moves outward and fades; proximity
        // reaches zero 0.2 away. For example, age 0.7 gives 0.5, and at position 0.6 a strength-1
        // pulse gives 0.5 * 1 * 0.5 = 0.25.
        val age = (pulse.age / 1.4f).coerceIn(0f, 1f)
        val proximity = (1f - abs(position - age) / 0.2f).coerceAtLeast(0f)
        // The strongest pulse wins; levels are not summed.
        level = max(level, proximity * pulse.strength * (1f - age))
    }
    return level.coerceIn(0f, 1f)
}

// Beat-reactive contours: concentric outlines breathing on the kick and
// rippling from the pulses, all passed through the warp.
fun DrawScope.drawBeatContours(
    frame: ParticleFrame,
    colors: List<Color>,
    opacity: Float,
    warp: (Offset) -> Offset,
    cache: CreativeBackgroundCache
) {
    val rings = 10
    val sides = 96
    // 6.2831855 is 2π, so each whole unit of ambientPhase turns the anchor motion through one full
    // cycle.
    val spin = frame.ambientPhase * 6.2831855f
    val anchor = center + Offset(
        sin(spin) * size.width * 0.08f,
        cos(spin * 2f) * size.height * 0.06f
    )
    // The first color is repeated so the sweep closes without a seam; first() throws if colors is
    // empty.
    val brush = Brush.sweepGradient(colors + colors.first(), anchor)
    for (ring in 0 until rings) {
        // t runs from 0 for the innermost ring to 1 for the outermost.
        val t = ring / (rings - 1f)
        val wave = creativeBeatWave(frame, t)
        val lift = 0.16f + t * 1.1f + wave * 0.09f + frame.kick * 0.025f
        val path = cache.path
        path.rewind()
        // The range includes sides, so there are 97 points and the last lands on the first angle.
        for (step in 0..sides) {
            val angle = step / sides.toFloat() * 6.2831855f
            val modulation = 1f +
                sin(angle * 3f + spin) * (0.12f + frame.bassAverage * 0.12f) +
                cos(angle * 5f - spin * 2f) * (0.045f + frame.treble * 0.055f) +
                sin(angle * 7f + ring * 0.4f) * wave * 0.06f
            val point = anchor + Offset(
                cos(angle) * size.width * 0.46f,
                sin(angle) * size.height * 0.4f
            ) * (modulation * lift)
            // The warp is applied after modulation, so it bends the final outline.
            val warped = warp(point)
            if (step == 0) path.moveTo(warped.x, warped.y) else path.lineTo(warped.x, warped.y)
        }
        path.close()
        // A wide, faint glow is drawn under the main stroke only while a pulse is near this ring.
        if (wave > 0.05f)
            drawPath(
                path,
                brush,
                alpha = opacity * wave * 0.12f,
                style = Stroke((5.0f + wave * 3f).dp.toPx())
            )
        // Alpha is capped at 0.95 before opacity; every third ring gets 0.5 dp more width.
        drawPath(
            path,
            brush,
            alpha = (0.2f + wave * 0.6f + frame.kick * 0.1f).coerceAtMost(0.95f) * opacity,
            style = Stroke((0.7f + wave * 1.7f + if (ring % 3 == 0) 0.5f else 0f).dp.toPx())
        )
    }
}
