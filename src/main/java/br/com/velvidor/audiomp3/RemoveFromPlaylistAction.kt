/*
 * Closes its menu, then asks the music model to remove an item, passed by its URI rather than an
 * index, from the chosen playlist.
 */
package br.com.velvidor.audiomp3

import androidx.compose.runtime.MutableState

internal class RemoveFromPlaylistAction(
    private val playback: PlaybackViewModel,
    private val selectedPlaylist: MusicPlaylist,
    private val item: LibraryItem,
    private val menu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        playback.music.removeFromPlaylist(selectedPlaylist.id, item.uri)
    }
}
