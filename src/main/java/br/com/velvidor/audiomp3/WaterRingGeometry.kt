/*
 * Precomputes 96 evenly spaced ring angles with their cosine and sine directions.
 */
package br.com.velvidor.audiomp3

import kotlin.math.cos
import kotlin.math.sin

internal object WaterRingGeometry {
    const val count = 96

    val angles = FloatArray(count) { index -> index / count.toFloat() * 6.2831855f }
    /**
     * Declared after angles, which these initializers read.
     */
    val directionX = FloatArray(count) { index -> cos(angles[index]) }
    val directionY = FloatArray(count) { index -> sin(angles[index]) }
}
