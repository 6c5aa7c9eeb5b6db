/*
 * Versions and changed data for one save; null means unchanged.
 */
package br.com.velvidor.audiomp3

internal data class MusicWriteSnapshot(
    val positionsVersion: Long,
    val queueVersion: Long,
    val libraryVersion: Long,
    val positions: Map<String, Long>?,
    val queue: SavedMusicQueue?,
    val library: MusicLibraryState?,
)
