/*
 * Holds favorites, playlists and keyed listening history, empty by default.
 */
package br.com.velvidor.audiomp3

data class MusicLibraryState(val favorites:Set<String> = emptySet(), val playlists:List<MusicPlaylist> = emptyList(), val history:Map<String,ListeningRecord> = emptyMap())
