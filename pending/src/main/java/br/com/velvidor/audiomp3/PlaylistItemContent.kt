package br.com.velvidor.audiomp3

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/**
 * Renders the playlist row at a given lazy-list index.
 */
private class PlaylistItemContent(
    private val items: List<MusicPlaylist>,
    private val groupState: MutableState<String?>,
    private val searchTextState: MutableState<String>,
    private val playlistCountsState: State<Map<String, Int>>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val playlist = items[index]
        MusicGroupRow(
            playlist.name,
            "${playlistCountsState.value[playlist.id] ?: 0} arquivos",
            PlayXIcons.Playlist,
            remember(groupState, playlist, searchTextState) {
                playlistOpenAction(playlist, groupState, searchTextState)
            }
        )
    }
}
