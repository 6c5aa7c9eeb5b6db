/*
 * Lays a staggered grid of points over a surface of the key's size and precomputes per-point data
 * for drawing. For each point it stores position, distance and unit direction from the centre, an
 * edge fade, a radius and a colour blended by angle. The first init block shrinks the grid under a
 * point budget before the arrays are sized. The second init block fills every array in row-major
 * order, with index = row * stride + column.
 */
package br.com.velvidor.audiomp3

import androidx.compose.ui.graphics.lerp
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.sqrt

internal class LiquidMesh(key: LiquidMeshKey) {
    val reach = hypot(key.width, key.height) * 0.5f
    val bandwidth = minOf(key.width, key.height) * 0.22f

    private val targetSpacing = maxOf(key.density * 12f, sqrt(key.width * key.height / 900f))
    /**
     * Columns are clamped to 2..64 and rows to 2..96, at least 2 each even for tiny sizes.
     */
    private var columns = ceil(key.width / targetSpacing).toInt().coerceIn(2, 64)
    private var rows = ceil(key.height / (targetSpacing * 0.8660254f)).toInt().coerceIn(2, 96)
    private var stride = columns + 1
    private var pointCount = stride * (rows + 1)

    init {
        // Shrink the larger dimension until the grid fits the point budget.
        while (pointCount > 1152) {
            if (columns > rows) columns-- else rows--
            stride = columns + 1
            pointCount = stride * (rows + 1)
        }
    }

    /**
     * These initializers run after the loop above, so every array has the final pointCount.
     */
    val x = FloatArray(pointCount)
    val y = FloatArray(pointCount)
    val distance = FloatArray(pointCount)
    val directionX = FloatArray(pointCount)
    val directionY = FloatArray(pointCount)
    val tints = Array(pointCount) { key.palette.first() }
    val edgeOpacity = FloatArray(pointCount)
    val pointRadius = FloatArray(pointCount)
    val spacing = minOf(key.width / columns, key.height / rows)

    init {
        val cellWidth = key.width / columns
        val cellHeight = key.height / rows
        for (row in 0..rows) {
            for (column in 0..columns) {
                val index = row * stride + column
                // Odd rows are shifted by half a cell.
                val stagger = if (row % 2 == 0) 0f else 0.5f
                x[index] = (column + stagger) * cellWidth
                y[index] = row * cellHeight
                val inset = minOf(
                    minOf(x[index], key.width - x[index]) / (key.width * 0.14f),
                    minOf(y[index], key.height - y[index]) / (key.height * 0.12f),
                ).coerceIn(0f, 1f)
                // This is a smoothstep of the inset. Points within 14% of the width or 12% of the
                // height from an edge fade, reaching 0 at the edge.
                edgeOpacity[index] = inset * inset * (3f - 2f * inset)
                // The radius cycles through 2.6, 3.5 and 4.4 times density, following (2·row +
                // column) mod 3.
                pointRadius[index] = (((row shl 1) + column) % 3 * 0.9f + 2.6f) * key.density
                val offsetX = x[index] - key.width * 0.5f
                val offsetY = y[index] - key.height * 0.5f
                val value = hypot(offsetX, offsetY)
                distance[index] = value
                // The exact centre gets a zero direction instead of dividing by zero.
                directionX[index] = if (value > 0f) offsetX / value else 0f
                directionY[index] = if (value > 0f) offsetY / value else 0f
                // Blend between neighbouring palette colours by angle around the centre.
                val angle = (
                    atan2(offsetY, offsetX) + PI.toFloat()
                    ) / 6.2831855f * key.palette.size
                val sector = angle.toInt()
                val first = sector % key.palette.size
                val second = (first + 1) % key.palette.size
                tints[index] = lerp(key.palette[first], key.palette[second], angle - sector)
            }
        }
    }

}
