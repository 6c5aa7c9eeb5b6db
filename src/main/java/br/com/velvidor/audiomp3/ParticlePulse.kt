package br.com.velvidor.audiomp3

/**
 * One beat ring: age in seconds since the beat and its strength in 0..1.
 */
data class ParticlePulse(
    val age: Float,
    val strength: Float,
)
