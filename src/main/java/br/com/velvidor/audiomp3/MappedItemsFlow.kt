/*
 * Wraps a source flow so each emitted list passes through mapDownloads, via MappedItemsCollector,
 * before reaching the collector.
 */
package br.com.velvidor.audiomp3

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MappedItemsFlow(
    private val source: Flow<List<DownloadItem>>,
) : Flow<List<DownloadItem>> {
    override suspend fun collect(collector: FlowCollector<List<DownloadItem>>) {
        source.collect(MappedItemsCollector(collector))
    }
}
