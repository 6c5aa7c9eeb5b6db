/*
 * Asks the backend, under the repository mutex, whether an order's checkout was cancelled.
 * Offline, unsynced, failed or malformed replies all give false.
 */
package br.com.velvidor.audiomp3

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.withLock

internal suspend fun AccessRepository.cancelCheckoutIfPending(orderRef: String): Boolean {
    if (!connectivity.hasInternet()) return false
    return mutex.withLock {
        if (!deviceEmail.synced.value) return@withLock false
        val entitlement = try {
            fetch(orderRef = orderRef)
        } catch (cancelled: CancellationException) {
            // Coroutine cancellation is rethrown so the caller's scope stops, instead of being
            // read as false.
            throw cancelled
        } catch (e: Exception) {
            return@withLock false
        }
        try {
            entitlement.optJSONObject("checkout")?.optBoolean("cancelled") == true
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            false
        }
    }
}
