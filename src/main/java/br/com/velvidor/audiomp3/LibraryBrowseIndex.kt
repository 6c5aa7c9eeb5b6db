package br.com.velvidor.audiomp3

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object LibraryBrowseIndex {
    /**
     * Counts only songs of source that exist in the library. For example, a playlist of 10 uris
     * with 3 non-MP3 songs shows 7 when source holds only MP3s.
     */
    suspend fun playlistCounts(source: List<LibraryItem>, playlists: List<MusicPlaylist>): Map<String, Int> =
        withContext(Dispatchers.Default) {
            val uris = source.map { it.uri }.toSet()
            playlists.associate { playlist -> playlist.id to playlist.uris.count { it in uris } }
        }
}
