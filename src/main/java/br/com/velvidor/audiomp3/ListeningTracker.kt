/*
 * While the player plays, polls the service to add up listened time, record the tracked item once
 * past a threshold, advance crossfade when enabled and persist playback at most every 5 seconds,
 * keeping all progress in fields shared on the service.
 */
package br.com.velvidor.audiomp3

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.trackListening(service: PlaybackService, playing: Boolean) {
    if (!playing) return

    var lastLoopTime = SystemClock.elapsedRealtime()

    while (isActive && service.player.isPlaying) {
        delay(if (service.music.settings.value.crossfadeSeconds > 0) 50 else 500)
        val now = SystemClock.elapsedRealtime()
        if (!service.player.isPlaying) break
        service.markStarted()
        // Each tick adds the elapsed time, capped at 1,000 ms so a long stall adds at most one
        // second.
        service.listeningMs += (now - lastLoopTime).coerceAtMost(1_000L)
        // A track counts as listened after half its length, clamped to 1-30 seconds.
        val threshold = if (service.player.duration > 0) {
            (service.player.duration / 2).coerceIn(1_000L, 30_000L)
        } else {
            30_000L
        }
        // For a 40,000 ms track the threshold is 20,000 ms; the counted flag limits recordListened
        // to one call until it is reset.
        if (!service.counted && service.listeningMs >= threshold) {
            service.trackedUri?.let { service.music.recordListened(it) }
            service.counted = true
        }
        if (service.music.settings.value.crossfadeSeconds > 0) {
            service.updateCrossfade(now)
        }
        if (now - service.lastSave >= 5_000) {
            service.persistPlayback()
            service.lastSave = now
        }
        service.lastDuration = service.player.duration.coerceAtLeast(0L)
        lastLoopTime = now
    }
}
