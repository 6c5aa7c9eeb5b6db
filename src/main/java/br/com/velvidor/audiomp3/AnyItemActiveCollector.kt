package br.com.velvidor.audiomp3

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow

internal class AnyItemActiveCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<List<DownloadItem>> {
    override suspend fun emit(value: List<DownloadItem>) {
        collector.emit(value.any { it.active })
    }
}

/** True while any download is active: the queue offers "Cancelar todos" then. */
internal val MainViewModel.anyDownloadActive: Flow<Boolean>
    get() = flow { downloads.collect(AnyItemActiveCollector(this)) }
