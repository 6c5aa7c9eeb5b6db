/*
 * Holds one visualization snapshot; by default 32 zero bands and 96 zero wave samples.
 */
package br.com.velvidor.audiomp3

data class AudioVisualizationFrame(
    val bands: FloatArray = FloatArray(32),
    val wave: FloatArray = FloatArray(96),
    val timestamp: Long = 0L,
)
