/*
 * Holds a playlist's identifier, display name and ordered track URIs.
 */
package br.com.velvidor.audiomp3

data class MusicPlaylist(val id: String, val name: String, val uris: List<String>)
