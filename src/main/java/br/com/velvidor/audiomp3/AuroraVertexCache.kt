package br.com.velvidor.audiomp3

import androidx.compose.ui.geometry.Offset

// A grid point can be visited several times; warp it only once until the next prepare.
class AuroraVertexCache {
    private var ready = BooleanArray(0)
    private var x = FloatArray(0)
    private var y = FloatArray(0)

    /**
     * Count should cover every grid point the caller will ask for; reuse clears ready so each
     * point is warped again.
     */
    fun prepare(count: Int) {
        if (ready.size != count) {
            ready = BooleanArray(count)
            x = FloatArray(count)
            y = FloatArray(count)
        } else {
            ready.fill(false)
        }
    }

    /**
     * Warp runs at most once per index between prepare calls.
     */
    fun point(index: Int, grid: AuroraField, warp: (Offset) -> Offset): Offset {
        if (!ready[index]) {
            val warped = warp(grid.point(index))
            x[index] = warped.x
            y[index] = warped.y
            ready[index] = true
        }
        return Offset(x[index], y[index])
    }
}
