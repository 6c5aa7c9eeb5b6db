package br.com.velvidor.audiomp3

import kotlinx.coroutines.flow.FlowCollector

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
