/*
 * Turns taps on a vertical fader into a level: the tap's y offset maps linearly down from maximum,
 * is clamped to range, sent to the current update callback, then committed.
 */
package br.com.velvidor.audiomp3

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class EqualizerFaderPointerHandler(
    private val enabled: Boolean,
    private val maximum: Int,
    private val inset: Float,
    private val travel: Float,
    private val span: Float,
    private val range: ClosedFloatingPointRange<Float>,
    private val latestUpdate: State<(Float) -> Unit>,
    private val latestCommit: State<() -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (enabled) detectTapGestures { offset ->
            val update = latestUpdate.value
            // E.g. maximum 12, inset 10, travel 100, span 24 and a tap at y 60 give 12 - 50/100*24
            // = 0.
            update((maximum - (offset.y - inset) / travel * span).coerceIn(range))
            latestCommit.value()
        }
    }
}
