/*
 * Draws the layered background effects of a visualizer around a spectrum circle of radius
 * spectrumRadius, driven by the audio values and pulses in a ParticleFrame.
 * drawVisualizerBackground works out one dimming factor for all layers and, when WATER is on,
 * first prepares a refraction warp that most effects pass their points through. It then draws the
 * chosen effects inside a canvas clip in a fixed order, so later layers paint over earlier ones.
 * Paths, fields and ripple buffers come from VisualizerBackgroundCache and are rewound or reset on
 * each use instead of being allocated per frame.
 */
package br.com.velvidor.audiomp3

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * One full turn in radians, used to turn phase fractions such as ambientPhase into angles.
 */
private const val EFFECT_TURN = 6.2831855f

/**
 * A shared identity instance, so drawEffectAurora can detect "no warp" by reference and skip
 * per-vertex warping.
 */
private val IdentityWarp: (Offset) -> Offset = { offset -> offset }

fun DrawScope.drawVisualizerBackground(
    effects: Set<VisualizerEffect>,
    frame: ParticleFrame,
    colors: List<Color>,
    spectrumRadius: Float,
    cache: VisualizerBackgroundCache
) {
    // Colors are indexed with modulo size and first()/last() further down, so an empty palette
    // would fail there.
    if (colors.isEmpty() || size.minDimension <= 0f) return
    // Each additional layered effect dims the others slightly.
    val intensity = 1f / (1f + (effects.size - 1).coerceAtLeast(0) * 0.10f)
    // prepare must run before any effect calls warp, so the warp reflects this frame's pulses.
    val warp = if (VisualizerEffect.WATER in effects) {
        cache.refraction.prepare(
            center,
            size.minDimension,
            spectrumRadius,
            frame.pulses
        )
        cache.refraction.warp
    } else IdentityWarp
    clipRect(0f, 0f, size.width, size.height) {
        if (VisualizerEffect.NETWORK in effects) {
            drawParticleNetwork(frame, colors, intensity, warp, cache.network)
        }
        // Every effect in the set also gets a chance at the immersive and creative layers. These
        // draw after the network and before the fixed-order effects below.
        effects.forEach { effect ->
            drawImmersiveEffect(effect, frame, colors, intensity, warp, cache.immersive)
            drawCreativeBackground(effect, frame, colors, intensity, warp, cache.creative)
        }
        if (VisualizerEffect.FOG in effects) drawEffectFog(frame, colors, intensity, warp)
        if (VisualizerEffect.AURORA in effects) {
            drawEffectAurora(frame, colors, intensity, warp, cache)
        }
        // The halo is the only effect here drawn without the warp.
        if (VisualizerEffect.HALO in effects) drawEffectHalo(frame, colors, spectrumRadius, intensity)
        if (VisualizerEffect.SHOCKWAVES in effects) {
            drawLiquidShockwaveMesh(frame, colors, intensity, warp, cache)
        }
        if (VisualizerEffect.WATER in effects) {
            drawEffectWater(frame, colors, spectrumRadius, intensity, cache)
        }
        if (VisualizerEffect.PARTICLES in effects) {
            drawBackgroundParticles(frame, colors, spectrumRadius, intensity, warp)
        }
        if (VisualizerEffect.LIGHTNING in effects) {
            drawEffectLightning(frame, colors, spectrumRadius, intensity, warp, cache)
        }
    }
}

private fun DrawScope.drawEffectFog(
    frame: ParticleFrame,
    colors: List<Color>,
    intensity: Float,
    warp: (Offset) -> Offset
) {
    // Four glow blobs a quarter turn apart move on a figure-eight, because y uses twice the angle
    // that x uses.
    val time = frame.ambientPhase * EFFECT_TURN
    repeat(4) { index ->
        val angle = index * EFFECT_TURN / 4f + time
        val source = center + Offset(
            cos(angle) * size.width * 0.28f,
            sin(angle * 2f) * size.height * 0.26f
        )
        // Shadows DrawScope.center from here on. The source position above still uses the canvas
        // center.
        val center = warp(source)
        val radius = size.minDimension * (0.48f + frame.bassAverage * 0.08f)
        val color = colors[index % colors.size].copy(
            alpha = (0.10f + frame.kick * 0.045f) * intensity
        )
        drawCircle(
            Brush.radialGradient(listOf(color, Color.Transparent), center, radius),
            radius,
            center
        )
    }
}

/**
 * Builds a metaball-like blob from drops in a scalar field, then traces the region at or above
 * 0.35 as a filled path.
 */
private fun DrawScope.drawEffectAurora(
    frame: ParticleFrame,
    colors: List<Color>,
    intensity: Float,
    warp: (Offset) -> Offset,
    cache: VisualizerBackgroundCache
) {
    val time = frame.ambientPhase * EFFECT_TURN
    val minSide = size.minDimension
    val base = center + Offset(
        sin(time) * minSide * 0.025f,
        cos(time * 2f) * minSide * 0.020f
    )
    val auroraField = cache.auroraField
    // The field must be reset before the drops for this frame are added.
    auroraField.reset(
        size.width,
        size.height
    )
    val reach = 1.3f * minSide
    auroraField.addDrop(base, reach * (0.27f + sin(time * 2f) * 0.018f + frame.bassAverage * 0.015f))
    // Three satellite drops a third of a turn apart wobble around the central drop so that their
    // outlines merge.
    repeat(3) { index ->
        val offsetTime = time + index
        val angle = index * EFFECT_TURN / 3f + sin(offsetTime) * 0.35f
        val distance = reach * (0.15f + sin(time * 2f + index) * 0.025f)
        val radius = reach * (0.15f + index * 0.015f + cos(offsetTime) * 0.012f)
        auroraField.addDrop(base + Offset(cos(angle), sin(angle)) * distance, radius)
    }
    // Small drops travelling outwards along golden-angle lanes, fading in and out.
    repeat(7) { index ->
        val offsetTime = frame.ambientPhase * (1 + index % 2)
        // Starting points are staggered by index/7. Odd indices use twice the phase, so they
        // travel twice as fast.
        val progress = (index / 7f + offsetTime) % 1f
        val angle = index * 2.39996322f + sin(time + index) * 0.12f
        // Smoothstep, so each drop eases out of the center and slows near its far end.
        val curve = progress * progress * (3f - 2f * progress)
        val lane = Offset(cos(angle), sin(angle))
        // Each drop travels out to 65% of width and height along its lane. The sideways sway is
        // scaled by sin(π·progress), so it is zero at both ends.
        val center = base +
            Offset(lane.x * size.width * 0.65f, lane.y * size.height * 0.65f) * curve +
            Offset(-lane.y, lane.x) * minSide * 0.08f *
                sin(PI.toFloat() * progress) * sin(time + index)
        // The drop fades in over the first 12% of its trip and out over the last 16%. At progress
        // 0.06, entry is 0.5, the eased value is 0.5, and the radius halves.
        val entry = (progress / 0.12f).coerceIn(0f, 1f)
        val entryEase = entry * entry * (3f - 2f * entry)
        val exit = ((1f - progress) / 0.16f).coerceIn(0f, 1f)
        val exitEase = exit * exit * (3f - 2f * exit)
        val edgeFade = entryEase * exitEase
        auroraField.addDrop(
            center,
            reach * (0.04f + (index * 3 % 7) / 6f * 0.065f) *
                edgeFade
        )
    }
    val columns = auroraField.columns
    val rows = auroraField.rows
    val stride = auroraField.stride
    val values = auroraField.values
    val path = cache.auroraPath
    path.rewind()
    val useWarp = warp !== IdentityWarp
    // When warping, inside grid points come from cache.auroraVertices. Crossing points are always
    // warped directly.
    if (useWarp) cache.auroraVertices.prepare(values.size)
    val threshold = 0.35f

    // Appends the part of a triangle lying above the threshold, interpolating along crossing edges.
    fun triangle(a: Int, b: Int, c: Int) {
        // Triangles lying wholly below the threshold add nothing.
        if (values[a] < threshold && values[b] < threshold && values[c] < threshold) return
        var started = false
        fun append(point: Offset) {
            if (started) {
                path.lineTo(point.x, point.y)
            } else {
                path.moveTo(point.x, point.y)
                started = true
            }
        }
        // The edges are walked a→b, b→c, c→a. Each inside start vertex is emitted, then the
        // crossing point if the edge crosses the threshold, which gives the clipped polygon in
        // winding order.
        for (edge in 0 until 3) {
            val from = when (edge) {
                0 -> a
                1 -> b
                else -> c
            }
            val to = when (edge) {
                0 -> b
                1 -> c
                else -> a
            }
            val fromInside = values[from] >= threshold
            if (fromInside) {
                append(if (useWarp) cache.auroraVertices.point(from, auroraField, warp) else auroraField.point(from))
            }
            val toValue = values[to]
            if (fromInside != (toValue >= threshold)) {
                val fromValue = values[from]
                val start = auroraField.point(from)
                // The interpolation fraction is (threshold − from) / (to − from). With 0.5 at from
                // and 0.2 at to it is 0.5, the edge midpoint. The denominator is nonzero because
                // the two ends lie on opposite sides of the threshold.
                append(warp(start + (auroraField.point(to) - start) * ((threshold - fromValue) / (toValue - fromValue))))
            }
        }
        // Only a polygon that actually started is closed.
        if (started) path.close()
    }

    // Each cell is split into two triangles along its top-left to bottom-right diagonal. Indexing
    // assumes rows + 1 rows of at least columns + 1 samples, stride apart.
    for (y in 0 until rows) {
        for (x in 0 until columns) {
            val topLeft = y * stride + x
            val bottomLeft = topLeft + stride
            val bottomRight = bottomLeft + 1
            triangle(topLeft, topLeft + 1, bottomRight)
            triangle(topLeft, bottomRight, bottomLeft)
        }
    }
    // Rotates the palette over time. With 4 colors and phase 0.3, colorTime is 1.2 and first is 1,
    // so entry i blends color i+1 toward i+2 by 0.2, then 28% toward white.
    val colorTime = frame.ambientPhase * colors.size
    val first = colorTime.toInt()
    val spectralColors = colors.indices.map { index ->
        val source = lerp(
            colors[(index + first) % colors.size],
            colors[(index + first + 1) % colors.size],
            colorTime - first
        )
        lerp(source, Color.White, 0.28f)
    }
    drawPath(
        path,
        Brush.linearGradient(spectralColors, Offset.Zero, Offset(size.width, size.height)),
        (0.32f + frame.bassAverage * 0.06f) * intensity
    )
}

private fun DrawScope.drawEffectHalo(
    frame: ParticleFrame,
    colors: List<Color>,
    spectrumRadius: Float,
    intensity: Float
) {
    // The gradient is transparent inside 38% of the radius, peaks at 62% and fades out at the
    // edge, which draws a soft ring about 1.6× the spectrum radius.
    val radius = spectrumRadius * (1.6f + frame.bassAverage * 0.18f + frame.kick * 0.22f)
    val color = colors.first().copy(alpha = (0.12f + frame.bassAverage * 0.10f + frame.kick * 0.14f) * intensity)
    drawCircle(
        Brush.radialGradient(
            0f to Color.Transparent,
            0.38f to Color.Transparent,
            0.62f to color,
            1f to Color.Transparent,
            center = center,
            radius = radius
        ),
        radius,
        center
    )
}

private fun DrawScope.drawEffectWater(
    frame: ParticleFrame,
    colors: List<Color>,
    spectrumRadius: Float,
    intensity: Float,
    cache: VisualizerBackgroundCache
) {
    // With no pulses there is nothing to ripple, and the ripple buffer is not refreshed.
    if (frame.pulses.isEmpty()) return
    val minSide = size.minDimension
    val time = frame.ambientPhase * EFFECT_TURN * 2f
    val separation = 6f.dp.toPx()
    val primary = Stroke(3.dp.toPx())
    val aftershock = Stroke(1.dp.toPx())

    val sharedRipples = cache.waterRipples
    val rippleCount = sharedRipples.size
    // Ripple offsets are computed once per frame as five rotating lobes and shared by every pulse
    // and ring. The drawing loop reads them by WaterRingGeometry.count, so both sizes must match.
    for (index in 0 until rippleCount) {
        sharedRipples[index] = sin(
            WaterRingGeometry.angles[index] * 5f + time
        ) * minSide * 0.012f
    }
    frame.pulses.forEach { pulse ->
        val base = spectrumRadius * 0.65f + pulse.age * minSide * 0.58f
        // Fade falls linearly to zero at age 1.4. Strength 1 at age 0.7 gives 0.5, which scales
        // both the ripple depth and the alpha.
        val fade = pulse.strength * (1f - pulse.age / 1.4f).coerceAtLeast(0f)
        // Ring 0 is a 3dp stroke in the first color. Ring 1 is a 1dp aftershock 6dp further out in
        // the last color.
        repeat(2) { ring ->
            val radius = base + ring * separation
            val path = cache.waterPaths[ring]
            path.rewind()
            repeat(WaterRingGeometry.count) { index ->
                val ripple = sharedRipples[index]
                val wave = radius + ripple * fade
                val point = center + Offset(
                    WaterRingGeometry.directionX[index],
                    WaterRingGeometry.directionY[index]
                ) * wave
                if (index == 0) {
                    path.moveTo(point.x, point.y)
                } else {
                    path.lineTo(point.x, point.y)
                }
            }
            path.close()
            drawPath(
                path,
                color = colors[if (ring == 0) 0 else colors.lastIndex]
                    .copy(alpha = 0.13f * fade * intensity),
                style = if (ring == 0) primary else aftershock
            )
        }
    }
}

private fun DrawScope.drawEffectLightning(
    frame: ParticleFrame,
    colors: List<Color>,
    spectrumRadius: Float,
    intensity: Float,
    warp: (Offset) -> Offset,
    cache: VisualizerBackgroundCache
) {
    val main = Stroke(4.dp.toPx(), cap = StrokeCap.Round)
    val filament = Stroke(0.9.dp.toPx(), cap = StrokeCap.Round)
    frame.pulses.forEach { pulse ->
        val forkPulse = pulse.strength > 0.55f
        // Only pulses stronger than 0.55 and younger than 0.18 strike.
        if (!forkPulse || pulse.age >= 0.18f) return@forEach
        // Life fades linearly over the 0.18 window. Age 0.09 and strength 0.8 at full intensity
        // give 0.4.
        val life = (1f - pulse.age / 0.18f) * pulse.strength * intensity
        repeat(2) { forkIndex ->
            val angle = pulse.strength * 17f + forkIndex * PI.toFloat()
            val path = cache.lightningPath
            path.rewind()
            // Thirteen points span 0.85 radians of arc at 1.2× the spectrum radius, jittered by up
            // to ±8%.
            repeat(13) { index ->
                val progress = index / 12f
                val jag = sin(index * 7.31f + pulse.strength * 31f) * 0.08f
                val radius = spectrumRadius * (1.2f + jag)
                val offsetAngle = angle + progress * 0.85f
                val point = warp(
                    center + Offset(cos(offsetAngle), sin(offsetAngle)) * radius
                )
                if (index == 0) {
                    path.moveTo(point.x, point.y)
                } else {
                    path.lineTo(point.x, point.y)
                }
            }
            // The shared path is drawn as a wide faint glow, then as a thin bright filament,
            // before the next fork rewinds it.
            drawPath(path, colors.first().copy(alpha = life * 0.12f), style = main)
            drawPath(path, colors.last().copy(alpha = life * 0.70f), style = filament)
        }
    }
}
