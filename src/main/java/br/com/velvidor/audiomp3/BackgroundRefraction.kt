/*
 * Moves points toward or away from a center along ring-shaped wavefronts, one per pulse. prepare
 * records each front's radius, strength and fade, and refract (also exposed as warp) sums the
 * fronts' effects, so prepare must run first with the current pulses.
 */
package br.com.velvidor.audiomp3

import androidx.compose.ui.geometry.Offset
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

class BackgroundRefraction {
    private var count = 0
    private var center = Offset.Zero
    private var dimension = 0f
    private var width = 0f
    private var fronts = FloatArray(6)
    private var strengths = FloatArray(6)
    private var fades = FloatArray(6)
    val warp: (Offset) -> Offset = ::refract

    fun prepare(
        center: Offset,
        dimension: Float,
        spectrumRadius: Float,
        pulses: List<ParticlePulse>,
    ) {
        this.center = center
        width = dimension * .13f
        this.dimension = dimension
        count = pulses.size
        // The arrays only grow, and count limits the loops.
        if (fronts.size < count) {
            fronts = FloatArray(count)
            strengths = FloatArray(count)
            fades = FloatArray(count)
        }
        repeat(count) { index ->
            fronts[index] = spectrumRadius * .65f + pulses[index].age * dimension * .58f
            strengths[index] = pulses[index].strength
            // Fade falls linearly to zero at age 1.4, for example to 0.5 at age 0.7.
            fades[index] = (1f - pulses[index].age / 1.4f).coerceAtLeast(0f)
        }
    }

    fun refract(point: Offset): Offset {
        if (count == 0) return point
        val delta = point - center
        val distance = delta.getDistance()
        // Points within 1 of the center stay unchanged, since delta is divided by distance below.
        if (distance < 1f) return point
        var refraction = 0f
        repeat(count) { index ->
            val distanceFromFront = (distance - fronts[index]) / width
            // Only points within width of a front move. The sine is negative inside the front,
            // which pulls points inward, and positive outside, which pushes them outward.
            val waveband = 1f - abs(distanceFromFront)
            if (waveband <= 0f) return@repeat
            refraction += sin(distanceFromFront * PI.toFloat()) * waveband * strengths[index] *
                dimension * .025f * fades[index]
        }
        // delta / distance is a unit vector, so refraction is the displacement length.
        return point + delta * (refraction / distance)
    }
}
