/*
 * Ages a list of shockwave pulses from frame to frame and draws background particles that drift
 * outward from the centre, brightening and swelling where a pulse ring passes over them.
 * advancePulses returns a new list and leaves its input untouched. drawBackgroundParticles reads
 * frame.travel to place each particle along its path, then weighs every pulse in frame.pulses
 * against the particle's distance from the centre.
 */
package br.com.velvidor.audiomp3

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Ages the pulses and drops the expired ones. Appends a new pulse even when the previous
 * pulse list is empty, evicting the oldest pulses while the list is at [limit].
 */
internal fun advancePulses(
    pulses: List<ParticlePulse>,
    elapsed: Float,
    lifetime: Float,
    limit: Int,
    strength: Float?,
): List<ParticlePulse> {
    // With no pulses to age and no new one to add, there is nothing to build.
    if (pulses.isEmpty() && strength == null) return emptyList()
    val next = ArrayList<ParticlePulse>(pulses.size + (if (strength == null) 0 else 1))
    for (index in pulses.indices) {
        val pulse = pulses[index]
        val age = pulse.age + elapsed
        if (age < lifetime) next += ParticlePulse(age, pulse.strength)
    }
    if (strength != null) {
        // Eviction happens before the append, so the result never exceeds limit: with limit 3 and
        // three surviving pulses, the oldest is dropped and the new one makes three again.
        while (next.size >= limit) next.removeAt(0)
        next += ParticlePulse(0f, strength)
    }
    return next
}

/** Particles behind the visualiser, spreading out from the centre of the drawing area. */
fun DrawScope.drawBackgroundParticles(
    frame: ParticleFrame,
    colors: List<Color>,
    spectrumRadius: Float,
    opacity: Float = 1f,
    warp: (Offset) -> Offset = { it },
) {
    val maxRadius = size.minDimension
    if (maxRadius <= 0f || colors.isEmpty()) return
    val fadeRadius = 32.dp.toPx()
    val frameCenter = center
    val width = size.width
    val height = size.height
    clipRect(
        left = 0f,
        top = 0f,
        right = width,
        bottom = height,
        clipOp = ClipOp.Intersect,
    ) {
        repeat(BackgroundParticleGeometry.count) { index ->
            val spread = BackgroundParticleGeometry.spread[index]
            // Offsets each particle's start and wraps it, so 0.9 plus a travel of 0.3 gives 0.2
            // and the particle restarts near the centre.
            val baseProgress = (BackgroundParticleGeometry.progress[index] + frame.travel) % 1f
            val directionX = BackgroundParticleGeometry.directionX[index]
            val directionY = BackgroundParticleGeometry.directionY[index]
            // The divisor shrinks from 3.2 to 0.25 as progress runs to 1, so motion speeds up
            // outward: with spread 0.5 and maxRadius 400, the distance goes from 62.5 to almost
            // 800.
            var position = frameCenter + Offset(directionX, directionY) * (spread * maxRadius / (3.2f - 2.95f * baseProgress))
            // Distance is measured after warping, so shockwave and centre fading follow the warped
            // position.
            position = warp(position)
            val distanceFromCenter = (position - frameCenter).getDistance()
            // Strongest contribution of any shockwave ring passing near this particle.
            var shockwaveStrength: Float? = null
            for (pulse in frame.pulses) {
                // Rings start at the spectrum edge and grow with age: age 1 and maxRadius 400
                // place one 300 px beyond spectrumRadius.
                val shockwaveDistance = spectrumRadius + pulse.age * maxRadius * 0.75f
                // Falls linearly to zero at 7.5% of maxRadius from the ring, which is 30 px when
                // maxRadius is 400.
                val proximity = (1f - abs(distanceFromCenter - shockwaveDistance) / (0.075f * maxRadius))
                    .coerceIn(0f, 1f)
                // A pulse stops contributing once its age reaches 1.4.
                val ageFade = (1f - pulse.age / 1.4f).coerceIn(0f, 1f)
                val contribution = proximity * pulse.strength * ageFade
                shockwaveStrength = shockwaveStrength?.let { max(it, contribution) } ?: contribution
            }
            val pulseShockwave = shockwaveStrength ?: 0f
            // Fades in over the first 12% of progress and out over the last 12%, and dims
            // particles within 32 dp of the centre.
            val cyclicAlpha = (0.16f + baseProgress * 0.4f + pulseShockwave * 0.40f) *
                (baseProgress / 0.12f).coerceIn(0f, 1f) *
                ((1f - baseProgress) / 0.12f).coerceIn(0f, 1f) *
                (distanceFromCenter / fadeRadius).coerceIn(0f, 1f)
            // Base size grows from 0.45 dp to 1.1 dp over the particle's path.
            val cyclicRadius = 0.45f + sqrt(baseProgress) * 0.65f
            drawCircle(
                color = colors[index % colors.size].copy(alpha = cyclicAlpha.coerceIn(0f, 0.85f) * opacity),
                radius = cyclicRadius.dp.toPx() * (1f + pulseShockwave * 0.15f),
                center = position,
            )
        }
    }
}
