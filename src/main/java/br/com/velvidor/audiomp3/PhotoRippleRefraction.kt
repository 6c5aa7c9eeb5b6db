/*
 * Renders a photo as a square that ripples like water, driven by a pulse's age and strength. The
 * constructor crops the photo to a centered square and builds a small, smoothly downscaled copy
 * whose upscaling looks blurred. It also precomputes a 33×33 grid of normalized points in [-1, 1]
 * with each point's outward slope and distance from the center. Each draw only recomputes
 * displaced vertex positions into a reused array and warps both bitmaps through the same mesh. The
 * soft copy fades in with the ripple's strength.
 */
package br.com.velvidor.audiomp3

import android.graphics.Bitmap
import android.graphics.Paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

internal class PhotoRippleRefraction(photo: ImageBitmap) {
    private val bitmap: Bitmap
    private val softBitmap: Bitmap
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val softPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val mesh: FloatArray
    private val meshSlopes: FloatArray
    private val meshDistances: FloatArray
    private val vertices: FloatArray

    init {
        val source = photo.asAndroidBitmap()
        val size = minOf(source.width, source.height)
        // Center crop, for example 400×300 gives size 300 at x offset 50 and y offset 0.
        bitmap = Bitmap.createBitmap(source, (source.width - size) / 2, (source.height - size) / 2, size, size)
        // For size 300, 300/3 = 100 is capped at 48. A 2-pixel photo gives 0, which is raised to
        // 1.
        val softSize = (size / 3).coerceIn(1, 48)
        var scaled = bitmap
        // Halve repeatedly down to the blurred size so the downscale stays smooth.
        while (scaled.width > softSize) {
            // For size 300 the steps are 150, 75, then 48, because the last halving is clamped to
            // softSize.
            val next = (scaled.width / 2).coerceAtLeast(softSize)
            scaled = Bitmap.createScaledBitmap(scaled, next, next, true)
        }
        softBitmap = scaled
        mesh = FloatArray(POINT_COUNT * 2)
        meshSlopes = FloatArray(mesh.size)
        meshDistances = FloatArray(POINT_COUNT)
        vertices = FloatArray(mesh.size)
        val edgeWidth = 0.24f
        // drawBitmapMesh needs (MESH_SIZE + 1)² vertices. Column 0 maps to -1 and column 32 to 1.
        repeat(POINT_COUNT) { index ->
            val cursor = index * 2
            val column = index % ROW_SIZE
            val row = index / ROW_SIZE
            val position = Offset(
                x = column * 2f / MESH_SIZE - 1f,
                y = row * 2f / MESH_SIZE - 1f,
            )
            val distance = position.getDistance()
            // Outward push that is zero at distance 1 and beyond (the corners) and fades over the
            // outer 0.24. Dividing by at least edgeWidth keeps the center finite. For example,
            // distance 0.88 gives factor 0.5/0.88, so the slope length is 0.5.
            val slope = position * (((1f - distance) / edgeWidth).coerceIn(0f, 1f) /
                distance.coerceAtLeast(edgeWidth))
            mesh[cursor] = position.x
            mesh[cursor + 1] = position.y
            meshSlopes[cursor] = slope.x
            meshSlopes[cursor + 1] = slope.y
            meshDistances[index] = distance
        }
    }

    fun draw(scope: DrawScope, photoRadius: Float, pulse: ParticlePulse) {
        val timeFraction = (pulse.age / PHOTO_RIPPLE_DURATION).coerceIn(0f, 1f)
        // Rises linearly over the first 8% of the ripple, then decays to zero. At timeFraction
        // 0.04 it is 0.5 × 0.96^1.35 ≈ 0.47 times strength.
        val envelope = pulse.strength *
            (timeFraction / 0.08f).coerceAtMost(1f) *
            (1f - timeFraction).pow(1.35f)
        // The ring's radius travels from 0.2 to 1.15 over the ripple, ending just past the edge.
        val rippleDistance = 0.2f + timeFraction * 0.95f
        repeat(POINT_COUNT) { index ->
            val cursor = index * 2
            val meshDistance = meshDistances[index]
            val wavePhase = (meshDistance - rippleDistance) / WAVE_WIDTH
            // Nonzero only within WAVE_WIDTH of the ring. For a point at 0.5 with the ring at
            // 0.31, the phase is 0.5, the amount is 0.75 and the sine is 1, so wave ≈ 0.056
            // outward. Points inside the ring get a negative sine and move inward.
            val waveAmount = (1f - wavePhase * wavePhase).coerceAtLeast(0f)
            val wave = if (waveAmount > 0f) {
                sin(wavePhase * PI.toFloat()) * waveAmount * 0.075f
            } else {
                0f
            }
            // Adds a dome-shaped swell, 0.23·d·(1−d²), which is zero at the center and at the rim.
            val coverArc = (1f - meshDistance * meshDistance).coerceAtLeast(0f)
            val waterMagnitude = (coverArc * meshDistance * 0.23f + wave) * envelope
            // Vertices are scaled by photoRadius around the canvas center, so the square spans
            // 2·photoRadius.
            vertices[cursor] = scope.center.x +
                (mesh[cursor] + meshSlopes[cursor] * waterMagnitude) * photoRadius
            vertices[cursor + 1] = scope.center.y +
                (mesh[cursor + 1] + meshSlopes[cursor + 1] * waterMagnitude) * photoRadius
        }
        scope.drawContext.canvas.nativeCanvas.drawBitmapMesh(
            bitmap,
            MESH_SIZE,
            MESH_SIZE,
            vertices,
            0,
            null,
            0,
            paint,
        )
        // The alpha reaches 225 at envelope 1. Once it rounds to 0, the second mesh draw is
        // skipped.
        softPaint.alpha = (envelope * 225f).roundToInt()
        if (softPaint.alpha > 0) {
            scope.drawContext.canvas.nativeCanvas.drawBitmapMesh(
                softBitmap,
                MESH_SIZE,
                MESH_SIZE,
                vertices,
                0,
                null,
                0,
                softPaint,
            )
        }
    }

    private companion object {
        const val MESH_SIZE = 32
        const val ROW_SIZE = MESH_SIZE + 1
        const val POINT_COUNT = ROW_SIZE * ROW_SIZE
        const val WAVE_WIDTH = 0.38f
    }
}
