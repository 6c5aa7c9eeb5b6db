package br.com.velvidor.audiomp3

import androidx.compose.ui.graphics.Path
import kotlin.math.cos
import kotlin.math.sin

class ImmersiveBackgroundCache {
    val paths: Array<Path> = Array(2) { Path() }
    /**
     * Seeds are fractional parts, always in [0, 1).
     */
    val seedsX = FloatArray(48) { (it * 0.618034f + .23f) % 1f }
    val seedsY = FloatArray(48) { (it * 0.754878f + .57f) % 1f }
    /**
     * 73 points close the ring: entry 72 repeats entry 0.
     */
    val ringX = FloatArray(73) { cos(it / 72f * 6.2831855f) }
    val ringY = FloatArray(73) { sin(it / 72f * 6.2831855f) }
}
