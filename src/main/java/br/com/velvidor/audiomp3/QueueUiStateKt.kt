@file:JvmName("QueueUiStateKt")

package br.com.velvidor.audiomp3

/**
 * Copies only the queue-related fields; currentUri is null when nothing is current.
 */
internal fun PlaybackState.forQueue(): QueueUiState = QueueUiState(
    queue = queue,
    queueIndex = queueIndex,
    currentUri = current?.uri,
    playing = playing,
    shuffle = shuffle,
)
