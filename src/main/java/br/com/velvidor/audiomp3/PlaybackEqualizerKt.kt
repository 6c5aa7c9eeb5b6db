/*
 * Builds gain curves for presets 0 to 3; non-VIP settings keep their gains only if they exactly
 * match one of these curves, and otherwise get preset 0, which is all zeros.
 */
@file:JvmName("PlaybackEqualizerKt")

package br.com.velvidor.audiomp3

import kotlin.ranges.coerceIn

fun equalizerPreset(preset: Int, frequencies: List<Int>, minimum: Int, maximum: Int): List<Int> =
    frequencies.map { frequency ->
        val value = when (preset) {
            // At 125 Hz this gives 450 and at 8 kHz it gives -100; with a ±300 range, 450 is
            // clamped to 300.
            1 -> if (frequency < 250) 450 else if (frequency > 4_000) -100 else 0
            2 -> if (frequency in 500..4_000) 300 else -150
            3 -> if (frequency >= 4_000) 350 else 0
            else -> 0
        }
        value.coerceIn(minimum, maximum)
    }

// Non-VIP users are limited to the built-in presets; anything else falls back to the flat preset
fun MusicSettings.equalizerForAccess(
    vip: Boolean,
    frequencies: List<Int>,
    minimum: Int = -1_500,
    maximum: Int = 1_500,
): MusicSettings {
    if (vip) return this
    val presets = (0..3).map { equalizerPreset(it, frequencies, minimum, maximum) }
    // Matching compares size and values in order.
    if (equalizerGains in presets) return this
    return copy(equalizerGains = presets[0])
}
