package br.com.velvidor.audiomp3

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

// Observes every pointer event for as long as the scope is alive.
internal suspend fun AwaitPointerEventScope.trackTouching(touching: MutableState<Boolean>, interaction: MutableIntState) {
    while (true) {
        // Initial pass sees events before child controls consume them, so button taps still count.
        val currentEvent = awaitPointerEvent(pass = PointerEventPass.Initial)
        touching.value = currentEvent.changes.any { it.pressed }
        // Bumps on every event, including moves and releases.
        interaction.intValue += 1
    }
}
