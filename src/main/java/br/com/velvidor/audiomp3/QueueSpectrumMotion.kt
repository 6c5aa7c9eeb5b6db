/*
 * Eases 32 bar levels toward band targets over time, rising faster than falling, with levels
 * resting at 0.18; update reports whether any bar is still moving.
 */
package br.com.velvidor.audiomp3

import kotlin.math.abs
import kotlin.math.exp

internal class QueueSpectrumMotion {
    val levels = FloatArray(32) { 0.18f }

    fun reset() {
        levels.fill(0.18f)
    }

    fun update(bands: FloatArray?, seconds: Float): Boolean {
        val safeSeconds = seconds.coerceIn(0f, 0.1f)
        var moving = false
        for (index in levels.indices) {
            // Non-finite band values count as silence.
            val target = (bands?.getOrNull(index)?.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f) *
                0.82f + 0.18f
            val rate = if (target > levels[index]) 20f else 9f
            // Frame-rate-independent easing: rising over 1/30 s closes 1 - exp(-0.667) ≈ 0.49 of
            // the gap, and capping seconds at 0.1 limits one step to about 0.86.
            val blend = 1f - exp(-safeSeconds * rate)
            levels[index] += (target - levels[index]) * blend
            if (abs(levels[index] - target) < 0.001f) {
                levels[index] = target
            } else {
                moving = true
            }
        }
        return moving
    }
}
