/*
 * Bundles one audio visualization frame with two phase values for a trail entry.
 */
package br.com.velvidor.audiomp3

internal data class VisualizerTrailFrame(
    val audio: AudioVisualizationFrame,
    val phase: Float,
    val innerPhase: Float,
)
