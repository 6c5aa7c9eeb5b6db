package br.com.velvidor.audiomp3

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.floatingPlayerUpdateLoop(
    service: PlaybackService,
    showFloatingPlayer: Boolean
) {
    // Refreshes once even when not shown, so the player reflects the latest state before
    // returning.
    service.floatingPlayer.update()
    if (!showFloatingPlayer) return

    while (isActive) {
        delay(500)
        service.floatingPlayer.update()
    }
}
