/*
 * Immutable snapshot of playback and player-screen state; the defaults describe an idle player
 * with nothing loaded, speed 1, repeat off and an empty queue at index -1.
 */
package br.com.velvidor.audiomp3

import androidx.media3.common.Player

data class PlaybackState(
    val current: LibraryItem? = null, val playing: Boolean = false, val position: Long = 0L,
    val duration: Long = 0L, val buffering: Boolean = false, val expanded: Boolean = false,
    val fullscreen: Boolean = false, val error: String? = null, val repeatMode: Int = Player.REPEAT_MODE_OFF,
    val shuffle: Boolean = false, val speed: Float = 1f, val queue: List<LibraryItem> = emptyList(),
    val queueIndex: Int = -1,
)
