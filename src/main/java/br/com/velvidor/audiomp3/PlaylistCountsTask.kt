/*
 * Computes per-playlist counts from the source items, reading the music state's playlists only
 * when invoked.
 */
package br.com.velvidor.audiomp3

import androidx.compose.runtime.State

internal class PlaylistCountsTask(
    private val source: List<LibraryItem>,
    private val music: State<MusicLibraryState>
) {
    suspend operator fun invoke(): Map<String, Int> =
        LibraryBrowseIndex.playlistCounts(source, music.value.playlists)
}
