/*
 * Record of a removed queue entry, its neighbouring URIs and playback state.
 */
package br.com.velvidor.audiomp3

data class QueueRemoval(
    val uri: String,
    val previousUri: String?,
    val nextUri: String?,
    val wasCurrent: Boolean,
    val position: Long,
    val wasPlaying: Boolean,
    val expectedCurrent: String?,
)
