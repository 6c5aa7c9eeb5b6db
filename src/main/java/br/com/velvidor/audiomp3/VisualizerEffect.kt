/*
 * Lists the visualizer background effects, each with a preference key and a Portuguese display
 * label.
 */
package br.com.velvidor.audiomp3

enum class VisualizerEffect(
    val preference: String,
    val label: String
) {
    PARTICLES("visualizerParticles", "Partículas"),
    AURORA("visualizerAurora", "Aurora"),
    SHOCKWAVES("visualizerShockwaves", "Ondas de choque"),
    HALO("visualizerHalo", "Halo pulsante"),
    TRAIL("visualizerTrail", "Rastro líquido"),
    WATER("visualizerWater", "Distorção de água"),
    FOG("visualizerFog", "Neblina colorida"),
    LIGHTNING("visualizerLightning", "Relâmpagos sutis"),
    BIOLUMINESCENCE("visualizerBioluminescence", "Maré bioluminescente"),
    SILK("visualizerSilk", "Seda cromática"),
    ECLIPSE("visualizerEclipse", "Eclipse de fogo"),
    NETWORK("visualizerNetwork", "Rede de partículas"),
    /**
     * In drawCreativeBackground, only this entry and CONTOURS draw anything, and every other
     * effect falls through to nothing.
     */
    FIREFLIES("visualizerFireflies", "Jardim de vaga-lumes"),
    CONTOURS("visualizerContours", "Topografia sonora")
}
