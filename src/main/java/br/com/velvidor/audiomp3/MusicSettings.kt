/*
 * Holds playback preferences; MusicRepository clamps speed to 0.5–2, crossfade to 0–12 and gains
 * to ±1500.
 */
package br.com.velvidor.audiomp3

import androidx.media3.common.Player

data class MusicSettings(
    val resume: Boolean = true,
    val speed: Float = 1f,
    val shuffle: Boolean = false,
    val repeat: Int = Player.REPEAT_MODE_OFF,
    val equalizerEnabled: Boolean = false,
    val equalizerGains: List<Int> = listOf(0, 0, 0, 0, 0),
    val crossfadeSeconds: Int = 0,
    val floatingPlayer: Boolean = false,
    val skipSilence: Boolean = false,
    val floatingPlayerOnlyPlaying: Boolean = false,
)
