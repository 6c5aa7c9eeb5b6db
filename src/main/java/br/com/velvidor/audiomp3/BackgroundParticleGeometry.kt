/*
 * Precomputes direction vectors, spreads between about .12 and .96, and evenly staggered progress
 * for 160 background particles.
 */
package br.com.velvidor.audiomp3

import kotlin.math.cos
import kotlin.math.sin

object BackgroundParticleGeometry {
    const val count = 160

    val directionX = FloatArray(count) { cos(it * 2.3999631f) }
    val directionY = FloatArray(count) { sin(it * 2.3999631f) }
    val spread = FloatArray(count) { (((it * 37) % 83) / 83f) * .85f + .12f }
    val progress = FloatArray(count) { it / count.toFloat() }
}
