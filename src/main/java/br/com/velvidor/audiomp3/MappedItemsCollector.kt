package br.com.velvidor.audiomp3

import kotlinx.coroutines.flow.FlowCollector

internal class MappedItemsCollector(
    private val downstream: FlowCollector<List<DownloadItem>>,
) : FlowCollector<List<DownloadItem>> {
    override suspend fun emit(value: List<DownloadItem>) {
        downstream.emit(mapDownloads(value))
    }
}

/**
 * Active items are sent with percent zeroed and detail cleared; others pass unchanged, so the
 * overview list does not churn while each card follows its own item.
 */
internal fun mapDownloads(value: List<DownloadItem>): List<DownloadItem> =
    value.map { item -> if (item.active) item.copy(percent = 0f, detail = "") else item }
