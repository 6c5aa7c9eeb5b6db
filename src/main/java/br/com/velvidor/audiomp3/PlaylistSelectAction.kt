/*
 * Makes a playlist the current group by its id and clears the search text.
 */
package br.com.velvidor.audiomp3

import androidx.compose.runtime.MutableState

internal class PlaylistSelectAction(
    private val playlist: MusicPlaylist,
    private val group: MutableState<String?>,
    private val searchText: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The group state holds only the playlist's id, not the playlist object.
        group.value = playlist.id
        searchText.value = ""
    }
}
