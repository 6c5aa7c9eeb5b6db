/*
 * Maps each photo mode to the visualiser style it draws on.
 */
package br.com.velvidor.audiomp3

enum class VisualizerPhotoMode(
    val baseStyle: VisualizerStyle,
) {
    WATER(VisualizerStyle.WATER_RIPPLES),
    CIRCULAR(VisualizerStyle.CIRCLE),
    DUAL_WATER(VisualizerStyle.DUAL_WATER_RIPPLES),
}
