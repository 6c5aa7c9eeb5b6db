/*
 * Draws a loudspeaker whose cone moves with the first four spectrum bands. speakerExcursion turns
 * a frame into one value in 0..1. drawSpeakerStyle uses that value to push the cone, the dust cap
 * and their rings down and outward, and to brighten the accent rings. Shapes are painted back to
 * front, so each one covers those drawn before it. The bolts are drawn last and outside the cone
 * transform, so they stay still.
 */
package br.com.velvidor.audiomp3

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

// Converte as quatro primeiras bandas de dB para amplitude linear e normaliza o deslocamento do cone.
fun speakerExcursion(frame: AudioVisualizationFrame): Float {
    // Maps a level in 0..1 onto -65..0 dB and then to linear amplitude: level 0 gives about
    // 0.00056, level 0.5 about 0.024 and level 1 gives 1.
    fun amplitude(level: Float) = 10f.pow((-65f + level.coerceIn(0f, 1f) * 65f) / 20f)
    // Missing bands count as level 0, so they still add a small non-zero amplitude.
    val sub = (0 until 4).fold(0f) { sum, band -> sum + amplitude(frame.bands.getOrElse(band) { 0f }) } / 4f
    val kick = (0 until 4).maxOf { amplitude(frame.bands.getOrElse(it) { 0f }) }
    val linear = 0.7f * sub + 0.3f * kick
    // A linear value of 0.12 or less gives 0, and 0.65 or more gives 1. With all four bands at
    // 0.8, each amplitude is about 0.224, so the result is about 0.20.
    return ((linear - 0.12f) / 0.53f).coerceIn(0f, 1f)
}

fun DrawScope.drawSpeakerStyle(
    frame: AudioVisualizationFrame,
    colors: List<Color>,
    cache: SpeakerStyleCache
) {
    // Keeps the halo, drawn at 1.13 times this radius (about 0.49 of the smaller side), inside the
    // canvas.
    val radius = size.minDimension * 0.435f
    // Returns before the cache is prepared when there is no room or there are no colors.
    if (radius <= 0f || colors.isEmpty()) return
    cache.prepare(center, radius, colors)
    val energy = speakerExcursion(frame)
    // speakerExcursion already clamps to 0..1, so pulse equals energy.
    val pulse = abs(energy)
    val coneScale = 1f + 0.12f * energy
    // A radius of 200 gives a 0.8 px line, and tiny sizes still keep at least 0.5 px.
    val line = (radius * 0.004f).coerceAtLeast(0.5f)

    drawCircle(cache.shadow, radius * 1.1f, center + Offset(radius * 0.025f, radius * 0.055f))
    drawCircle(cache.halo, radius * 1.13f, alpha = 0.65f + 0.35f * pulse)
    drawCircle(Color(0xFF090A0C), radius)
    drawCircle(cache.rim, radius * 0.985f)
    drawCircle(
        cache.accent,
        radius * 0.956f,
        alpha = 0.6f + 0.35f * pulse,
        style = Stroke(width = line * 3f)
    )
    drawCircle(
        Color.White.copy(alpha = 0.22f),
        radius * 0.977f,
        style = Stroke(width = line)
    )
    drawCircle(Color(0xFF08090B), radius * 0.865f)
    drawCircle(
        cache.accent,
        radius * 0.858f,
        alpha = 0.65f + 0.35f * pulse,
        style = Stroke(width = line * 2.5f)
    )
    drawCircle(cache.surround, radius * 0.844f)
    drawCircle(
        Color.White.copy(alpha = 0.1f + 0.06f * energy),
        radius * (0.035f * energy + 0.758f),
        style = Stroke(width = line)
    )
    // Applies the cone's shift and scale by hand outside the transform, so this dark edge follows
    // the cone. Its width thins from 3 to 2 line widths as energy rises.
    drawCircle(
        Color.Black.copy(alpha = 0.6f),
        radius * 0.695f * coneScale,
        center + Offset(0f, radius * energy * 0.018f),
        style = Stroke(width = line * (3f - energy))
    )
    // Moves everything in this block down by up to 1.8 percent of the radius and scales it around
    // the center by up to 1.12.
    withTransform({
        translate(0f, radius * energy * 0.018f)
        scale(coneScale, coneScale, pivot = center)
    }) {
        drawCircle(cache.cone, radius * 0.681f)
        drawCircle(cache.accent, radius * 0.68f, alpha = 0.18f + 0.2f * pulse)
        drawCircle(cache.reflection, radius * 0.68f)
        drawCircle(
            cache.accent,
            radius * 0.666f,
            alpha = 0.45f + 0.4f * pulse,
            style = Stroke(width = line * 1.5f)
        )
        // Draws 28 rings spaced evenly from 0.29 to 0.66 of the radius. Every third ring, ten in
        // all, is dark and the rest are faint white.
        repeat(28) { index ->
            val scan = radius * (index / 27f * 0.37f + 0.29f)
            drawCircle(
                if (index % 3 == 0) {
                    Color.Black.copy(alpha = 0.14f)
                } else {
                    Color.White.copy(alpha = 0.045f)
                },
                scan,
                style = Stroke(width = line * 0.45f)
            )
        }
        // Draws one radial line every 11.25 degrees, over the same span as the rings.
        repeat(32) { index ->
            val angle = 2f * Math.PI.toFloat() * index / 32f
            val direction = Offset(cos(angle), sin(angle))
            drawLine(
                Color.Black.copy(alpha = 0.065f),
                center + direction * radius * 0.29f,
                center + direction * radius * 0.66f,
                strokeWidth = line * 0.4f
            )
        }
        drawCircle(Color(0xFF1A1B1E), radius * 0.268f)
        drawCircle(Color.Black.copy(alpha = 0.4f), radius * 0.262f, center + Offset(0f, radius * 0.003f))
        drawCircle(cache.cap, radius * 0.256f)
        drawCircle(Color(0xFF08090A), radius * 0.257f, style = Stroke(line * 1.3f))
        drawCircle(
            cache.accent,
            radius * 0.26f,
            alpha = 0.6f + 0.35f * pulse,
            style = Stroke(width = line * 1.2f)
        )
        drawArc(
            color = Color.White.copy(alpha = 0.13f),
            startAngle = 205f,
            sweepAngle = 95f,
            useCenter = false,
            topLeft = center - Offset(radius * 0.229f, radius * 0.229f),
            size = Size(radius * 0.458f, radius * 0.458f),
            style = Stroke(width = line * 0.6f, cap = StrokeCap.Round)
        )
    }

    // cache.boltX and cache.boltY must hold at least eight entries. Each pair is scaled by 0.922
    // of the radius to place a bolt head near the rim.
    repeat(8) { index ->
        val anchor = cache.boltX[index] to cache.boltY[index]
        val trim = center + Offset(anchor.first, anchor.second) * radius * 0.922f
        val head = radius * 0.025f
        drawCircle(Color.Black.copy(alpha = 0.8f), head * 1.25f, trim + Offset(line, line))
        drawCircle(Color(0xFF73767C), head, trim)
        drawCircle(Color(0xFF24262B), head * 0.76f, trim + Offset(line * 0.3f, line * 0.5f))
        val drive = Offset(anchor.first, anchor.second) * head * 0.55f
        drawLine(
            Color(0xFF090A0B),
            trim - drive,
            trim + drive,
            strokeWidth = line * 0.9f,
            cap = StrokeCap.Round
        )
    }
}
