/*
 * Draws audio-reactive shapes into a Compose DrawScope: a ring with a hole, stacked blobs and a
 * mirrored band. Spectrum bands are smoothed by smoothBand and waveform samples by smoothWave,
 * then turned into radii or heights at evenly spaced points. smoothContour joins those points into
 * closed curves, which are filled and stroked with gradient brushes. When a centre photo is shown,
 * drawLiquidSpectrum and drawWaterRipplePhoto both size their circle from WATER_PHOTO_RADIUS, so
 * the photo fills the ring's hole exactly.
 */
package br.com.velvidor.audiomp3

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

private const val FULL_TURN = 6.2831855f

const val PHOTO_RIPPLE_DURATION = 0.42f

/**
 * Fraction of the shorter canvas side used as the photo radius; drawLiquidSpectrum's hole and
 * drawWaterRipplePhoto's clip both use it, so changing it moves both together.
 */
const val WATER_PHOTO_RADIUS = 0.335f

// Closed curve through the midpoints of consecutive points, each point acting as the control point.
private fun smoothContour(points: List<Offset>): Path {
    val path = Path()
    // Starting at the midpoint of the last and first points lets the final segment meet the start
    // smoothly; an empty list throws here.
    val start = (points.last() + points.first()) / 2f
    path.moveTo(start.x, start.y)
    points.forEachIndexed { index, point ->
        val next = (point + points[(index + 1) % points.size]) / 2f
        path.quadraticTo(point.x, point.y, next.x, next.y)
    }
    path.close()
    return path
}

// Interpolates between neighbouring bands, each softened with its direct neighbours.
private fun FloatArray.smoothBand(position: Float): Float {
    // Each band is weighted 1-2-1 with its neighbours, and the end bands reuse their own value for
    // the missing neighbour.
    fun average(index: Int): Float =
        (this[(index - 1).coerceAtLeast(0)] + this[index] * 2f + this[(index + 1).coerceAtMost(lastIndex)]) / 4f

    val clamped = position.coerceIn(0f, lastIndex.toFloat())
    val index = clamped.toInt()
    val fraction = clamped - index
    // For example, position 2.25 gives index 2 and fraction 0.25, so the result is 0.75 ×
    // average(2) + 0.25 × average(3), then clamped to 0..1.
    return (average(index) * (1f - fraction) + average((index + 1).coerceAtMost(lastIndex)) * fraction)
        .coerceIn(0f, 1f)
}

// Triangular-weighted average over the nine surrounding samples, wrapping around the array.
private fun FloatArray.smoothWave(index: Int): Float {
    var sum = 0f
    for (offset in -4..4) {
        // The weights run 1,2,3,4,5,4,3,2,1 and sum to 25. Adding size keeps the index
        // non-negative when the array has at least four samples.
        sum += this[(index + offset + size) % size] * (5 - abs(offset))
    }
    return sum / 25f
}

fun DrawScope.drawLiquidSpectrum(
    bands: FloatArray,
    wave: FloatArray,
    phase: Float,
    colors: List<Color>,
    innerReactive: Boolean = false,
    innerPhase: Float = 0f,
    hasCenterPhoto: Boolean = false,
) {
    val minSide = size.minDimension
    val quietBands = bands.take(8).average().toFloat().coerceIn(0f, 1f)
    val bassEnergy = if (innerReactive) {
        // Bands 8 through 23 stand in for bass here, so this branch needs at least 24 bands.
        bands.sliceArray(8..23).average().toFloat().coerceIn(0f, 1f)
    } else {
        quietBands
    }
    val baseRadius = if (hasCenterPhoto) {
        minSide * WATER_PHOTO_RADIUS
    } else {
        // Without a photo, the hole radius grows from 0.235 to 0.255 of the shorter side as
        // bassEnergy goes from 0 to 1.
        minSide * (0.235f + bassEnergy * 0.020f)
    }
    val orbitBase = if (hasCenterPhoto) 0.375f else 0.290f
    val orbitSpread = if (hasCenterPhoto) 0.087f else 0.145f

    val audioPoints = ArrayList<Offset>(128)
    repeat(128) { index ->
        val progress = index / 128f
        val angle = progress * FULL_TURN - PI.toFloat() / 2f
        // 1 - |2p - 1| rises from 0 to 1 and falls back, so the top (p = 0) reads the lowest band
        // and the bottom (p = 0.5) reads the highest. At p = 0.25 it reads position 0.5 ×
        // lastIndex, which makes the ring symmetric left to right.
        val highEnergy = bands.smoothBand((1f - abs(progress * 2f - 1f)) * bands.lastIndex)
        val waveValue = wave.smoothWave(wave.size * index / 128)
        val harmonic =
            sin(4f * angle + FULL_TURN * phase) * quietBands * 0.014f
        val radius = minSide * (
            highEnergy * orbitSpread + orbitBase + 0.015f * quietBands + (harmonic + waveValue * 0.012f)
            )
        audioPoints += center + Offset(cos(angle), sin(angle)) * radius
    }
    val orbitPath = smoothContour(audioPoints)

    val voidPath = if (innerReactive) {
        val minRadius: Float
        val depthScale: Float
        if (hasCenterPhoto) {
            minRadius = 0.293f * minSide
            depthScale = 0.23f
        } else {
            minRadius = minOf(30.dp.toPx(), 0.75f * baseRadius)
            depthScale = 1f
        }
        val voidPoints = ArrayList<Offset>(128)
        repeat(128) { index ->
            val turn = index / 128f * FULL_TURN
            // (1 - cos) / 2 stays in 0..1, so the band position always falls between 8 and
            // lastIndex; the 0.8 offset rotates where the lowest band lands.
            val frequency = (1f - cos(0.8f + turn)) * 0.5f * (bands.lastIndex - 8) + 8f
            val band = bands.smoothBand(frequency)
            // Shifting by a quarter of the wave length samples a different stretch of the waveform
            // than the outer ring does.
            val waveValue = wave.smoothWave(wave.size * index / 128 + wave.size / 4)
            val modulation =
                (sin(3f * turn) * 0.02f + cos(turn * 5f + 0.7f) * 0.012f) * bassEnergy
            val radius = (baseRadius - minSide * depthScale *
                (band * 0.125f + bassEnergy * 0.015f + abs(waveValue) * 0.014f + modulation))
                .coerceIn(minRadius, baseRadius)
            val angle = innerPhase * FULL_TURN + turn - PI.toFloat() / 2f
            voidPoints += center + Offset(cos(angle), sin(angle)) * radius
        }
        smoothContour(voidPoints)
    } else {
        Path().apply {
            addOval(Rect(center.x - baseRadius, center.y - baseRadius, center.x + baseRadius, center.y + baseRadius))
        }
    }

    val surface = Path().apply {
        // With EvenOdd filling, the area inside both contours stays unfilled, leaving only the
        // band between them painted.
        fillType = PathFillType.EvenOdd
        addPath(orbitPath)
        addPath(voidPath)
    }
    // Repeating the first colour at the end makes the sweep gradient meet itself without a seam.
    val contourBrush = Brush.sweepGradient(colors + colors.first(), center = center)

    // Drawn in order: a wide faint glow, the filled ring, then a sharp outline on top.
    drawPath(orbitPath, contourBrush, alpha = 0.1f, style = Stroke(width = 12.dp.toPx()))
    drawPath(surface, contourBrush, alpha = if (hasCenterPhoto && innerReactive) 0.76f else 0.85f)
    drawPath(orbitPath, contourBrush, style = Stroke(width = 2.dp.toPx()))
    if (innerReactive) {
        drawPath(voidPath, contourBrush, alpha = 0.12f, style = Stroke(width = 6.dp.toPx()))
        drawPath(voidPath, contourBrush, alpha = 0.9f, style = Stroke(width = 2.dp.toPx()))
        // The reactive hole already has its own outline, so the fixed circle below is skipped.
        return
    }
    drawCircle(
        color = colors.first().copy(alpha = 0.65f),
        radius = baseRadius,
        style = Stroke(width = 1.dp.toPx()),
    )
}

internal fun DrawScope.drawWaterRipplePhoto(
    photo: ImageBitmap,
    tint: Color,
    pulse: ParticlePulse? = null,
    refraction: PhotoRippleRefraction? = null,
) {
    val photoRadius = size.minDimension * WATER_PHOTO_RADIUS
    if (photoRadius <= 0f) return
    // The largest centred square of the image is used, so non-square photos are cropped rather
    // than stretched.
    val crop = minOf(photo.width, photo.height)
    // Kept at least 1 pixel so the destination size is never zero.
    val targetSize = (photoRadius * 2f).roundToInt().coerceAtLeast(1)
    val clip = Path().apply {
        addOval(Rect(center.x - photoRadius, center.y - photoRadius, center.x + photoRadius, center.y + photoRadius))
    }
    // Both the canvas state and the DrawScope size are restored in finally, so the clip does not
    // leak into later drawing even if drawing throws.
    val originalSize = drawContext.size
    drawContext.canvas.save()
    try {
        drawContext.transform.clipPath(clip, ClipOp.Intersect)
        if (pulse != null && refraction != null) {
            refraction.draw(this, photoRadius, pulse)
        } else {
            drawImage(
                image = photo,
                srcOffset = IntOffset((photo.width - crop) / 2, (photo.height - crop) / 2),
                srcSize = IntSize(crop, crop),
                dstOffset = IntOffset((center.x - targetSize / 2f).roundToInt(), (center.y - targetSize / 2f).roundToInt()),
                dstSize = IntSize(targetSize, targetSize),
            )
        }
        // A light tint wash over the photo, still inside the circular clip.
        drawCircle(color = tint.copy(alpha = 0.14f), radius = photoRadius)
    } finally {
        drawContext.canvas.restore()
        drawContext.size = originalSize
    }
}

fun DrawScope.drawLiquidCore(
    bands: FloatArray,
    wave: FloatArray,
    phase: Float,
    colors: List<Color>,
) {
    val minSide = size.minDimension
    val bass = bands.average().toFloat().coerceIn(0f, 1f)
    // Layers are drawn back to front: layer 2 is largest and faint, while layer 0 is smallest and
    // drawn last at 0.90 alpha.
    for (layer in 2 downTo 0) {
        val points = ArrayList<Offset>(96)
        repeat(96) { index ->
            val turn = (index / 96f) * FULL_TURN
            // index / 48 - 1 runs from -1 through 0 to 1, so band position peaks at index 48 and
            // the blob is symmetric.
            val band = bands.smoothBand((1f - abs(index.toFloat() / 48f - 1f)) * bands.lastIndex)
            val wobble = sin(turn * 3f + phase * FULL_TURN + layer * 0.8f) * (0.04f * bass + 0.012f)
            // Reads wave directly by point index, so wave needs at least 96 samples.
            val response = wave[index] * 0.012f
            val drift = cos(turn * 5f - phase * FULL_TURN) * bass * 0.025f
            // For example, layer 0 with silent bands (band 0, bass 0) gives a radius of 0.255 ×
            // minSide, plus a wobble of up to ±0.012.
            val radius = (layer * 0.025f + 0.255f + band * 0.080f + (wobble + drift) + response) * minSide
            points += center + Offset(cos(turn), sin(turn)) * radius
        }
        val path = smoothContour(points)
        // Each layer shifts its starting colour, and the last colour always ends the gradient.
        val palette = listOf(
            colors[(layer + 1) % colors.size],
            colors[layer % colors.size],
            colors.last(),
        )
        val layerBrush = Brush.radialGradient(
            palette,
            center = center + Offset(-minSide * 0.12f, -minSide * 0.12f),
            radius = minSide * 0.60f,
        )
        drawPath(path, layerBrush, alpha = if (layer == 0) 0.90f else 0.18f)
        drawPath(path, layerBrush, alpha = 0.70f, style = Stroke(width = 1.5.dp.toPx()))
    }
}

fun DrawScope.drawMirroredSpectrum(
    bands: FloatArray,
    colors: List<Color>,
) {
    val width = size.width
    val left = center.x - width / 2f
    val scale = size.height * 0.34f
    val brush = Brush.horizontalGradient(colors, startX = left, endX = left + width)
    for (ring in 2 downTo 0) {
        val samples = ArrayList<Offset>(97)
        repeat(97) { index ->
            val fraction = index / 96f
            // The sine arch is zero at both ends, so the shape pinches to points at the left and
            // right edges.
            val arch = sin(PI.toFloat() * fraction)
            // The middle reads band 0, and the edges read the highest band.
            val band = bands.smoothBand(abs(fraction * 2f - 1f) * bands.lastIndex)
            // A 2 dp floor keeps a visible sliver when silent; rings 0, 1 and 2 scale the height
            // by 1, 0.78 and 0.56.
            val amplitude = (2f.dp.toPx() + band * scale) * arch * (1f - ring * 0.22f)
            val y = center.y - amplitude
            samples += Offset(left + fraction * width, y)
        }
        val mirrored = samples.map { Offset(it.x, center.y * 2f - it.y) }
        // Reversing the reflected points makes the contour run right along the top and back left
        // along the bottom, forming one closed loop.
        val path = smoothContour(samples + mirrored.asReversed())
        drawPath(path, brush, alpha = if (ring == 0) 0.30f else 0.20f)
        drawPath(path, brush, alpha = if (ring == 0) 0.95f else 0.55f, style = Stroke(width = 1.5.dp.toPx()))
    }
}
