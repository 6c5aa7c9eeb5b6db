/*
 * Copies the queue, index, current item's URI, playing and shuffle flags out of the full playback
 * state into a smaller state.
 */
package br.com.velvidor.audiomp3

/** Queue-only subset of playback state. */
internal data class QueueUiState(
    val queue: List<LibraryItem> = emptyList(),
    val queueIndex: Int = -1,
    val currentUri: String? = null,
    val playing: Boolean = false,
    val shuffle: Boolean = false,
)

/**
 * A null current item gives a null currentUri.
 */
internal fun PlaybackState.forQueue(): QueueUiState = QueueUiState(
    queue = queue,
    queueIndex = queueIndex,
    currentUri = current?.uri,
    playing = playing,
    shuffle = shuffle,
)
