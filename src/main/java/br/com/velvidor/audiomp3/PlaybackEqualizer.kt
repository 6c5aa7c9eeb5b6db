/*
 * Works out band centre frequencies from how many gains the initial settings hold, then stores the
 * gains after the access check; update later replaces them.
 */
package br.com.velvidor.audiomp3

import kotlin.math.roundToInt

class PlaybackEqualizer(initialSettings: MusicSettings, vip: Boolean = true) {
    val frequencies: List<Int>
    @Volatile var gains: List<Int> = emptyList()
        private set

    init {
        val expectedFrequencyCount = initialSettings.equalizerGains.size
        frequencies = when {
            expectedFrequencyCount == 9 -> listOf(63, 125, 250, 500, 1_000, 2_000, 4_000, 8_000, 16_000)
            // Three bands give 60, 917 and 14,000 Hz, because the middle fraction 0.5 yields 60
            // times the square root of 14,000/60.
            expectedFrequencyCount in 2..32 -> {
                // Other band counts are spread logarithmically between 60 Hz and 14 kHz
                if (expectedFrequencyCount == 5) listOf(60, 230, 910, 3_600, 14_000) else List(expectedFrequencyCount) { band ->
                    val fraction = band.toDouble() / (expectedFrequencyCount - 1).toDouble()
                    (60.0 * Math.pow(14_000.0 / 60.0, fraction)).roundToInt()
                }
            }

            // Zero gains, or more than 32, reach the five-band else branch.
            expectedFrequencyCount == 1 -> listOf(1_000)
            else -> listOf(60, 230, 910, 3_600, 14_000)
        }
        update(initialSettings.equalizerForAccess(vip, frequencies))
    }

    fun update(settings: MusicSettings) {
        // A disabled equalizer stores an empty list instead of its saved gains.
        val newGains = if (settings.equalizerEnabled) settings.equalizerGains else emptyList()
        if (gains != newGains) gains = newGains
    }
}
