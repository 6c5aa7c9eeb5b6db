package br.com.velvidor.audiomp3

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow

internal class AnyItemActiveCollector<T>(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Upstream must emit List<DownloadItem>; any other value throws ClassCastException.
        @Suppress("UNCHECKED_CAST")
        collector.emit((value as List<DownloadItem>).any { it.active })
    }
}

/** True while any download is active: the queue offers "Cancelar todos" then. */
internal val MainViewModel.anyDownloadActive: Flow<Boolean>
    get() = flow { downloads.collect(AnyItemActiveCollector(this)) }
