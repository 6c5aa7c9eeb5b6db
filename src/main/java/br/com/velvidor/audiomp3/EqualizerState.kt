/*
 * Immutable snapshot of equalizer availability, band frequencies, minimum and maximum values, and
 * a user message; the defaults mean unavailable.
 */
package br.com.velvidor.audiomp3

data class EqualizerState(
    val available: Boolean = false,
    val frequencies: List<Int> = emptyList(),
    val minimum: Int = -1500,
    val maximum: Int = 1500,
    val message: String = "Inicie uma música para configurar o equalizador."
)
