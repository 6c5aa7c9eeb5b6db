package br.com.velvidor.audiomp3

import kotlinx.coroutines.flow.FlowCollector

internal class MappedItemsCollector(
    private val downstream: FlowCollector<List<DownloadItem>>,
) : FlowCollector<List<DownloadItem>> {
    override suspend fun emit(value: List<DownloadItem>) {
        // Active items are sent with progress zeroed and statusMessage cleared; others pass
        // unchanged.
        downstream.emit(value.map { item -> if (item.active) item.copy(progress = 0f, statusMessage = "") else item })
    }
}
