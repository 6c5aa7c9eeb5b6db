/*
 * Closes its menu, then moves one entry of the chosen playlist one slot earlier.
 */
package br.com.velvidor.audiomp3

import androidx.compose.runtime.MutableState

internal class MoveInPlaylistUpAction(
    private val playback: PlaybackViewModel,
    private val selectedPlaylist: MusicPlaylist,
    private val index: Int,
    private val menu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        // The entry at index 2 is moved to 1.
        playback.music.moveInPlaylist(selectedPlaylist.id, index, index - 1)
    }
}
