/*
 * Decides whether the download queue is locked: while preparing or processing, or while any item
 * is queued or active.
 */
package br.com.velvidor.audiomp3

object DownloadQueuePolicy {
    fun isLocked(
        items: List<DownloadItem>,
        preparing: Boolean = false,
        processing: Boolean = false,
    ): Boolean {
        if (preparing || processing) return true
        return items.any { it.active || it.state == DownloadState.WAITING }
    }
}
