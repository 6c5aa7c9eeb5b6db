/*
 * Keeps photo-beat demand on while the calling coroutine runs and releases it when that coroutine
 * is cancelled.
 */
package br.com.velvidor.audiomp3

import kotlinx.coroutines.awaitCancellation

internal suspend fun holdPhotoBeat(model: PlaybackViewModel) {
    model.setPhotoBeatActive(true)
    try {
        awaitCancellation()
    } finally {
        model.setPhotoBeatActive(false)
    }
}
