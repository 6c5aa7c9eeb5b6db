/*
 * Pointer input handler that passes each pointer event to trackTouching, which sets the shared
 * pressed flag and bumps the interaction counter.
 */
package br.com.velvidor.audiomp3

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TouchTrackingHandler(
    private val touching: MutableState<Boolean>,
    private val interaction: MutableIntState
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // This never returns normally; its loop stops only when the pointer input coroutine is
            // cancelled.
            trackTouching(touching, interaction)
        }
    }
}
