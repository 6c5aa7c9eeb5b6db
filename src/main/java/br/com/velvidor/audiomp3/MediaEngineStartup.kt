/*
 * Serializes engine startup behind one mutex: initialize runs once, then prepare tries the initial
 * update at most once. A direct update also initializes first and marks that update attempted, so
 * later prepare calls skip it.
 */
package br.com.velvidor.audiomp3

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MediaEngineStartup(
    private val initialize: suspend () -> Unit,
    private val needsInitialUpdate: () -> Boolean,
    private val update: suspend () -> String,
    private val onInitialUpdateFailure: (Exception) -> Unit,
) {
    private val lock = Mutex()
    private var initialized = false
    private var initialUpdateAttempted = false

    suspend fun prepare(): Unit = lock.withLock {
        initializeIfNeeded()
        if (initialUpdateAttempted) return

        // Cancellation propagates without marking the initial update as attempted.
        try {
            if (needsInitialUpdate()) {
                update.invoke()
            }
            initialUpdateAttempted = true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A failed update still counts as attempted, so prepare reports the failure once and
            // does not retry it.
            initialUpdateAttempted = true
            onInitialUpdateFailure(error)
        }
    }

    suspend fun update(): String = lock.withLock {
        initializeIfNeeded()
        update.invoke().also { initialUpdateAttempted = true }
    }

    private suspend fun initializeIfNeeded() {
        if (!initialized) {
            initialize()
            // Set only after initialize returns, so an initialize that throws is retried on the
            // next call.
            initialized = true
        }
    }
}
