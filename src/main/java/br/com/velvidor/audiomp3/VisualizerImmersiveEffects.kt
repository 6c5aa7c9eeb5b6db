/*
 * Draws three animated, audio-reactive backgrounds on a Compose canvas, picked by
 * drawImmersiveEffect from the effect value: glowing wavy strands with drifting motes, ribbon-like
 * bands, and a flaming ring corona with sparks. Each scene turns frame.ambientPhase into a radian
 * angle via SCENE_TURN, sizes its shapes from the shorter canvas side, and passes every point
 * through the caller's warp function before drawing. The scenes rebuild shared Path objects from
 * the cache for each shape, so each path must be drawn before it is rewound again.
 */
package br.com.velvidor.audiomp3

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/**
 * One full turn in radians, so an ambientPhase of 0.25 becomes an angle of π/2.
 */
private const val SCENE_TURN = Math.PI.toFloat() * 2f

/**
 * Any effect not listed here draws nothing; opacity scales the alpha of every draw call in the
 * chosen scene.
 */
fun DrawScope.drawImmersiveEffect(
    effect: VisualizerEffect,
    frame: ParticleFrame,
    colors: List<Color>,
    opacity: Float,
    warp: (Offset) -> Offset,
    cache: ImmersiveBackgroundCache
) {
    when (effect) {
        VisualizerEffect.BIOLUMINESCENCE -> drawBioluminescence(frame, colors, opacity, warp, cache)

        VisualizerEffect.SILK -> drawChromaticSilk(frame, colors, opacity, warp, cache)
        VisualizerEffect.ECLIPSE -> drawFireEclipse(frame, colors, opacity, warp, cache)
        else -> Unit
    }
}


private fun DrawScope.drawBioluminescence(
    frame: ParticleFrame,
    colors: List<Color>,
    opacity: Float,
    warp: (Offset) -> Offset,
    cache: ImmersiveBackgroundCache
) {
    val time = frame.ambientPhase * SCENE_TURN
    val minSide = minOf(size.width, size.height)

    // Twelve strands all reuse paths[0], which is rewound, filled and drawn three times before the
    // next strand starts.
    repeat(12) { index ->
        val path = cache.paths[0].apply { rewind() }
        val color = paletteColor(colors, index / 12f + frame.ambientPhase)
        // Fifty-seven samples give progress from 0 to 1 in steps of 1/56.
        repeat(57) { sample ->
            val progress = sample / 56f
            // x runs from -0.1 to 1.1 of the width, so strand ends fall off-screen; a 1000 px
            // width spans -100 to 1100.
            val x = progress * size.width * 1.2f - size.width * 0.1f
            // Baselines spread from 0.08 of the height for index 0 to about 0.81 for index 11.
            val baseline = size.height * (0.08f + index / 13f * 0.86f)
            val primary = sin(progress * 7f + time * 2f + index * 0.63f) *
                minSide * (0.065f + frame.bassAverage * 0.06f)
            val fine = sin(progress * 15f - time * 3f + index) * minSide * 0.02f
            val point = warp(Offset(x, baseline + primary + fine))
            if (sample == 0) {
                path.moveTo(point.x, point.y)
            } else {
                path.lineTo(point.x, point.y)
            }
        }
        // index % 3 cycles three thicknesses; with minSide 1000, index 4 and kick 0 the width is
        // 1000 × 0.009 = 9 px.
        val width = minSide * (0.006f + index % 3 * 0.003f + frame.kick * 0.005f)
        // A faint stroke five times wider acts as glow, then the core stroke, then a 0.65 dp
        // hairline on top.
        drawPath(path, color, opacity * 0.055f, Stroke(width * 5f, cap = StrokeCap.Round))
        drawPath(path, color, opacity * (0.23f + frame.kick * 0.16f), Stroke(width, cap = StrokeCap.Round))
        drawPath(path, color, opacity * 0.55f, Stroke(0.65.dp.toPx(), cap = StrokeCap.Round))
    }

    // Forty-eight motes read seedsX and seedsY at indexes 0 to 47 as fractions of the canvas size.
    repeat(48) { index ->
        val x = cache.seedsX[index] * size.width
        val y = cache.seedsY[index] * size.height
        val pulse = 0.5f + 0.5f * sin(time * 5f + index * 1.7f)
        val drift = Offset(x + sin(time + index) * minSide * 0.025f, y)
        val point = warp(drift)
        val radius = minSide * (0.001f + 0.0018f * pulse + frame.treble * 0.003f)
        // coerceAtMost clamps only the bracketed factor to 0.85 before it is multiplied by
        // opacity.
        drawCircle(
            paletteColor(colors, index / 48f + frame.ambientPhase),
            radius,
            point,
            opacity * (0.12f + pulse * 0.5f + frame.treble * 0.2f).coerceAtMost(0.85f)
        )
    }

    // Each pulse is a ring around the canvas center whose life falls to zero at age 1.4; at age
    // 0.7 life is 0.5 and the radius is 0.54 × minSide.
    frame.pulses.forEach { pulse ->
        val life = (1f - pulse.age / 1.4f).coerceIn(0f, 1f)
        val radius = minSide * (0.12f + pulse.age * 0.6f)
        drawCircle(
            paletteColor(colors, frame.ambientPhase + pulse.age * 0.12f),
            radius,
            center,
            opacity * pulse.strength * life * 0.22f,
            Stroke(1f + minSide * 0.009f * life)
        )
    }
}

private fun DrawScope.drawChromaticSilk(
    frame: ParticleFrame,
    colors: List<Color>,
    opacity: Float,
    warp: (Offset) -> Offset,
    cache: ImmersiveBackgroundCache
) {
    val time = frame.ambientPhase * SCENE_TURN
    val minSide = minOf(size.width, size.height)

    // Four bands reuse paths[0] for the filled outline and paths[1] for the upper edge line.
    repeat(4) { index ->
        val band = cache.paths[0].apply { rewind() }
        val edge = cache.paths[1].apply { rewind() }
        // The upper rail runs forward and the lower rail backward, so the band path closes on itself.
        repeat(2) { rail ->
            repeat(57) { sample ->
                val localProgress = sample / 56f
                val progress = if (rail == 0) localProgress else 1f - localProgress
                val wave = sin(progress * 8f + time * 2f + index * 1.4f)
                val x = progress * size.width * 1.3f - size.width * 0.15f
                // wave + 1 lies in 0 to 2, so the half-thickness varies with the wave and bass.
                val height = (0.045f + frame.bassAverage * 0.035f + (wave + 1f) * 0.035f) * minSide
                // Band centers sit at 0.15, 0.38, 0.61 and 0.84 of the height before the sine
                // sway.
                val rawY = size.height * (0.15f + index * 0.23f) +
                    sin(progress * 5.2f + time + index * 1.7f) * size.height * 0.2f +
                    wave * minSide * 0.04f
                val y = rawY + if (rail == 0) -height else height
                val point = warp(Offset(x, y))
                // Only the very first sample moves; the reversed lower rail continues with lineTo,
                // so band is one outline that close() seals.
                if (sample == 0 && rail == 0) band.moveTo(point.x, point.y) else band.lineTo(point.x, point.y)
                if (rail == 0) {
                    if (sample == 0) edge.moveTo(point.x, point.y) else edge.lineTo(point.x, point.y)
                }
            }
        }
        band.close()
        val base = paletteColor(colors, index * 0.23f + frame.ambientPhase)
        val highlight = paletteColor(colors, index * 0.23f + 0.35f + frame.ambientPhase)
        // Each band's gradient runs diagonally across its own quarter of the canvas height.
        drawPath(
            band,
            Brush.linearGradient(
                listOf(base.copy(0.04f), highlight.copy(0.38f), base.copy(0.09f)),
                start = Offset(0f, size.height * index / 4f),
                end = Offset(size.width, size.height * (index + 1) / 4f)
            ),
            opacity
        )
        drawPath(
            edge,
            Brush.horizontalGradient(
                listOf(Color.Transparent, base, highlight, Color.Transparent)
            ),
            opacity * (0.42f + frame.treble * 0.25f),
            Stroke(1.dp.toPx(), cap = StrokeCap.Round)
        )
    }
}

private fun DrawScope.drawFireEclipse(
    frame: ParticleFrame,
    colors: List<Color>,
    opacity: Float,
    warp: (Offset) -> Offset,
    cache: ImmersiveBackgroundCache
) {
    val minSide = minOf(size.width, size.height)
    val time = frame.ambientPhase * SCENE_TURN
    val corona = minSide * (0.36f + frame.bassAverage * 0.035f)
    // The halo reaches 1.8 × the corona radius and reads colors[0] directly, so colors must be
    // non-empty.
    drawCircle(
        Brush.radialGradient(
            listOf(Color.Transparent, colors[0].copy(opacity * 0.025f), paletteColor(colors, frame.ambientPhase).copy(opacity * 0.18f), Color.Transparent),
            center = center,
            radius = corona * 1.8f
        ),
        corona * 1.8f,
        center
    )

    // Five rings, each pushed 0.025 × minSide further out than the last.
    repeat(5) { ring ->
        val path = cache.paths[0].apply { rewind() }
        var first = Offset.Zero
        var previous = Offset.Zero
        // With 73 samples, sample 72 lands on a full turn, matching sample 0; ringX and ringY need
        // 73 entries and are scaled by radius.
        repeat(73) { sample ->
            val angle = sample / 72f * SCENE_TURN
            val wave = sin(angle * 7f + time * 4f + ring) * 0.022f +
                sin(angle * 13f - time * 3f + ring) * 0.009f
            // kick magnifies the wobble; with kick 1 the wave is 2.8 times larger.
            val radius = corona + minSide * (wave * (1f + frame.kick * 1.8f) + ring * 0.025f)
            val point = warp(center + Offset(cache.ringX[sample], cache.ringY[sample]) * radius)
            if (sample == 0) {
                path.moveTo(point.x, point.y)
                first = point
            } else {
                // Smooth the ring by curving through midpoints, using the previous point as control.
                val control = previous
                val end = (previous + point) * 0.5f
                path.quadraticTo(control.x, control.y, end.x, end.y)
            }
            previous = point
        }
        // A last curve back to the first point closes the smoothed ring.
        path.quadraticTo(previous.x, previous.y, first.x, first.y)
        path.close()
        val base = paletteColor(colors, ring * 0.17f + frame.ambientPhase)
        val shifted = paletteColor(colors, ring * 0.17f + 0.4f + frame.ambientPhase)
        val brush = Brush.sweepGradient(listOf(base, shifted, base), center)
        // A wide faint stroke glows under a thin bright one; the bright alpha drops per ring, to
        // 0.26 for ring 4.
        drawPath(path, brush, opacity * 0.07f, Stroke(minSide * 0.045f))
        drawPath(
            path,
            brush,
            opacity * (0.48f - ring * 0.055f),
            Stroke(minSide * (0.004f + frame.kick * 0.004f))
        )
    }

    repeat(28) { index ->
        val orbit = (frame.travel + index / 28f) % 1f
        // Golden-angle spacing spreads the sparks evenly around the corona.
        val angle = index * 2.399963f + time
        // Sparks travel outward from 0.02 to 0.50 × minSide beyond the corona.
        val distance = corona + minSide * (0.02f + orbit * 0.48f)
        val point = warp(center + Offset(cos(angle), sin(angle)) * distance)
        // flare is 0 at both ends of the orbit and 1 at its middle, so sparks fade in and out
        // while their radius grows from 0.6 dp to 1.6 dp.
        val flare = sin(orbit * Math.PI.toFloat())
        drawCircle(
            paletteColor(colors, index / 28f + frame.ambientPhase),
            (0.6f + orbit).dp.toPx(),
            point,
            opacity * flare * (0.25f + frame.treble * 0.4f)
        )
    }
}
