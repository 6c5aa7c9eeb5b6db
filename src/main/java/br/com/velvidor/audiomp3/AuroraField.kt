/*
 * Accumulates a scalar field over a lattice of (columns+1)×(rows+1) points. reset sizes the
 * lattice to the area and zeroes it, each addDrop adds a cubic bump around a circle, and point
 * turns a flat index back into coordinates. reset must run before addDrop.
 */
package br.com.velvidor.audiomp3

import androidx.compose.ui.geometry.Offset
import kotlin.math.ceil
import kotlin.math.floor

// Mutable scratch buffers keep the aurora analysis allocation-free.
class AuroraField {
    var columns = 0
        private set
    var rows = 0
        private set
    var values = FloatArray(0)
        private set
    var x = FloatArray(0)
        private set
    var y = FloatArray(0)
        private set
    private var width = 0f
    private var height = 0f
    private var cellWidth = 0f
    private var cellHeight = 0f
    val stride get() = columns + 1

    fun reset(width: Float, height: Float) {
        if (this.width != width || this.height != height) {
            this.width = width
            this.height = height
            // For a 420×840 area, cell is 10, which gives 42 columns, 84 rows and 43×85 = 3655
            // values.
            val cell = minOf(width, height) / 42f
            columns = ceil(width / cell).toInt().coerceIn(1, 96)
            rows = ceil(height / cell).toInt().coerceIn(1, 144)
            cellWidth = width / columns
            cellHeight = height / rows
            x = FloatArray(columns + 1) { it * cellWidth }
            y = FloatArray(rows + 1) { it * cellHeight }
            val size = stride * (rows + 1)
            if (values.size != size) values = FloatArray(size)
        }
        values.fill(0f)
    }

    fun addDrop(position: Offset, radius: Float) {
        if (radius <= .5f) return
        // Falloff is (1 − d²/reach²)³, clamped at zero. A radius of 10 gives a reach of 19, so a
        // point 9.5 away gets 0.75³ ≈ 0.42.
        val reach = radius * 1.9f
        val squaredReach = reach * reach
        // Clamping keeps the indices on the lattice, so a drop off the grid gets an empty range or
        // only points with zero falloff.
        val startColumn = floor((position.x - reach) / cellWidth).toInt().coerceAtLeast(0)
        val endColumn = ceil((position.x + reach) / cellWidth).toInt().coerceAtMost(columns)
        val startRow = floor((position.y - reach) / cellHeight).toInt().coerceAtLeast(0)
        val endRow = ceil((position.y + reach) / cellHeight).toInt().coerceAtMost(rows)
        for (row in startRow..endRow) {
            val deltaY = y[row] - position.y
            val rowStart = row * stride
            for (column in startColumn..endColumn) {
                val deltaX = x[column] - position.x
                val falloff = (1f - (deltaX * deltaX + deltaY * deltaY) / squaredReach)
                    .coerceAtLeast(0f)
                values[rowStart + column] += falloff * falloff * falloff
            }
        }
    }

    /**
     * index % stride is the column and index / stride is the row.
     */
    fun point(index: Int) = Offset(x[index % stride], y[index / stride])
}
