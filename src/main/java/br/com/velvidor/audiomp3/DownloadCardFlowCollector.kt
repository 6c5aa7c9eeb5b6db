package br.com.velvidor.audiomp3

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow

/**
 * Forwards only the item whose id matches summary.id, so each list emission becomes one item or
 * null.
 */
private class DownloadCardFlowCollector(
    private val collector: FlowCollector<DownloadItem?>,
    private val summary: DownloadItem,
) : FlowCollector<List<DownloadItem>> {
    override suspend fun emit(value: List<DownloadItem>) {
        // Emits null when the list has no item with that id, such as after it is removed.
        collector.emit(value.firstOrNull { it.id == summary.id })
    }
}

/** The live item behind one overview card (null once it leaves the queue). */
internal fun MainViewModel.downloadCard(summary: DownloadItem): Flow<DownloadItem?> =
    flow { downloads.collect(DownloadCardFlowCollector(this, summary)) }
