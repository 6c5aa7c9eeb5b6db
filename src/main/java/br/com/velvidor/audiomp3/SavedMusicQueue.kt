package br.com.velvidor.audiomp3

/**
 * When order is omitted, playback follows the displayed uris list exactly.
 */
data class SavedMusicQueue(
    /** List as shown to the user. */
    val uris: List<String>,
    val currentUri: String?,
    val position: Long,
    /** Playback order; defaults to [uris]. */
    val order: List<String> = uris,
)
