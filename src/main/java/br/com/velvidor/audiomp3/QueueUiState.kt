package br.com.velvidor.audiomp3

/** Queue-only subset of playback state. */
internal data class QueueUiState(
    val queue: List<LibraryItem> = emptyList(),
    val queueIndex: Int = -1,
    val currentUri: String? = null,
    val playing: Boolean = false,
    val shuffle: Boolean = false,
)
