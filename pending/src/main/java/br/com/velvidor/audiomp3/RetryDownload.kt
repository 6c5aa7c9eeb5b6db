package br.com.velvidor.audiomp3

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.retryDownload(item: DownloadItem, id: String) {
    try {
        // Internet is needed only when the item has no local source.
        if (item.localSourceUri == null) requireInternet(app)
        // Local non-VIP items skip the access check.
        val available = if (item.localSourceUri != null && !item.requiresVip) true else app.access.check()
        if (item.localSourceUri == null && !available) {
            navigate(AppTab.DOWNLOAD)
            return
        }
        if (item.requiresVip && !access.value.vipFeaturesAvailable) {
            message(access.value.vipRequiredMessage)
            return
        }
        app.repository.retry(id)
        startDownloads()
    } catch (throwable: CancellationException) {
        // Rethrow cancellation so the coroutine cancels instead of showing an error.
        throw throwable
    } catch (throwable: Exception) {
        message(throwable.friendlyError(), error = true)
    } finally {
        // Always clear the busy flag, whatever the outcome.
        mutableState.update { it.copy(busy = false) }
    }
}
