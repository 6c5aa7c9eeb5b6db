/*
 * Lists the visualizer styles with their Portuguese display labels and per-style flags, where
 * motion defaults to false. hasWaterMotion is true only for the three ripple styles, which also
 * set motion. fillsViewport is true only for BARS, WAVE and MIRRORED_SPECTRUM.
 */
package br.com.velvidor.audiomp3

enum class VisualizerStyle(
    val label: String,
    val motion: Boolean = false
) {
    BARS("Barras"),
    WAVE("Onda"),
    CIRCLE("Circular"),
    CURVED_CIRCLE("Circular com curvas"),
    WATER_RIPPLES("Ondas d’água", motion = true),
    LIQUID_CORE("Núcleo líquido", motion = true),
    MIRRORED_SPECTRUM("Espectro espelhado"),
    DUAL_WATER_RIPPLES("Ondas internas e externas", motion = true),
    ORBITAL("Órbitas entrelaçadas", motion = true),
    FLOWER("Flor harmônica", motion = true),
    PRISM("Prisma pulsante", motion = true),
    INFINITY("Infinito cromático", motion = true),
    STAR("Estrela espectral", motion = true),
    SPEAKER("Alto-falante"),
    PHOTO_RIPPLES("Ondas com foto", motion = true);

    val hasWaterMotion: Boolean
        get() = this == WATER_RIPPLES || this == DUAL_WATER_RIPPLES || this == PHOTO_RIPPLES

    val fillsViewport: Boolean
        get() = this == BARS || this == WAVE || this == MIRRORED_SPECTRUM

    /**
     * Returns 20 for ORBITAL through STAR and 1 for every other style.
     */
    val motionPeriod: Float
        get() = when (this) {
            ORBITAL,
            FLOWER,
            PRISM,
            INFINITY,
            STAR -> 20f
            else -> 1f
        }
}
