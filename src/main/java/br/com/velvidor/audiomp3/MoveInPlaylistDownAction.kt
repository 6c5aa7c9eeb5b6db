/*
 * Closes its menu, then moves one entry of the chosen playlist one slot later.
 */
package br.com.velvidor.audiomp3

import androidx.compose.runtime.MutableState

internal class MoveInPlaylistDownAction(
    private val playback: PlaybackViewModel,
    private val selectedPlaylist: MusicPlaylist,
    private val index: Int,
    private val menu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        // The entry at index 2 is moved to 3.
        playback.music.moveInPlaylist(selectedPlaylist.id, index, index + 1)
    }
}
