package br.com.velvidor.audiomp3

/**
 * Reused arrays of the particle network: grid bucket heads (16 by 24 buckets), per-particle link
 * counts, bucket chains and positions for up to 128 particles.
 */
class ParticleNetworkCache {
    val heads = IntArray(384)
    val links = IntArray(128)
    val next = IntArray(128)
    val x = FloatArray(128)
    val y = FloatArray(128)
    /**
     * Seeds are fractional parts, always in [0, 1).
     */
    val seedX = FloatArray(128) { (it * 0.618034f + .11f) % 1f }
    val seedY = FloatArray(128) { (it * 0.754878f + .43f) % 1f }
}
