/*
 * Advances visualizer motion once per Compose frame for as long as motion reports progress. On
 * entry it passes the playing flag to setVisualizationActive, and on exit, including cancellation,
 * it passes false. Each frame reads the latest style, effects, visualization frame and photo beat.
 */
package br.com.velvidor.audiomp3

import android.os.SystemClock
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.runVisualizationFrames(
    model: PlaybackViewModel,
    playing: Boolean,
    motion: VisualizerMotion,
    latestStyle: State<VisualizerStyle>,
    latestMotionStyle: State<VisualizerStyle>,
    latestEffects: State<Set<VisualizerEffect>>,
) {
    model.setVisualizationActive(playing)
    try {
        var previousNanos = 0L
        while (isActive) {
            val nowNanos = withFrameNanos { it }
            // The first frame has no previous timestamp, so it assumes a 30 fps step. Later steps
            // are clamped to 0–0.1 s, so a 250 ms stall advances motion by only 0.1 s.
            val deltaSeconds = if (previousNanos == 0L) {
                1f / 30f
            } else {
                ((nowNanos - previousNanos) / 1_000_000_000f).coerceIn(0f, 0.1f)
            }
            val advanced = motion.advance(
                latestStyle.value,
                latestMotionStyle.value,
                latestEffects.value,
                model.visualization.value,
                model.photoBeat.value,
                playing,
                SystemClock.elapsedRealtime(),
                deltaSeconds,
            )
            // A false result from advance ends the loop, and the finally block still deactivates
            // visualization.
            if (!advanced) break
            previousNanos = nowNanos
        }
    } finally {
        model.setVisualizationActive(false)
    }
}
