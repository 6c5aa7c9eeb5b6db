/*
 * Draws a spectrum of rounded bars for the playing queue item from the shared AudioVisualization
 * frame. While playing and active, it calls setSpectrumActive with its own consumer token set to
 * true. A frame loop feeds band data into QueueSpectrumMotion only while that data is fresh. The
 * same mutable levels array is published through a never-equal state so the Canvas redraws each
 * time. When paused, the bars ease back to rest and then the loop stops. When inactive, they snap
 * to rest at once.
 */
package br.com.velvidor.audiomp3

import android.os.SystemClock
import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

@Composable
internal fun QueuePlayingSpectrum(
    visualization: AudioVisualization,
    modifier: Modifier = Modifier,
    playing: Boolean = true,
    active: Boolean = true,
    trackUri: String? = null
) {
    // A new track gets fresh motion, which also recreates the state holder and restarts the frame
    // loop keyed on motion.
    val motion = remember(trackUri) { QueueSpectrumMotion() }
    // Stable identity token, so the on and off calls to setSpectrumActive refer to this composable
    // across recompositions.
    val consumer = remember { Any() }
    val state = remember(motion) {
        // The same array instance is assigned every frame, so default equality would see no change
        // and skip the redraw.
        mutableStateOf(
            value = motion.levels,
            policy = neverEqualPolicy()
        )
    }

    DisposableEffect(visualization, playing, active) {
        visualization.setSpectrumActive(consumer, playing && active)
        onDispose {
            visualization.setSpectrumActive(consumer, false)
        }
    }

    LaunchedEffect(visualization, playing, active, motion) {
        if (!active) {
            motion.reset()
            state.value = motion.levels
            return@LaunchedEffect
        }
        // Paused and already at rest means there is nothing to animate, so no frame loop runs.
        if (!playing && motion.levels.all { it == 0.18f }) {
            return@LaunchedEffect
        }

        var previousFrameNanos = withFrameNanos { it }
        while (true) {
            val frameNanos = withFrameNanos { it }
            val elapsedSeconds = (frameNanos - previousFrameNanos) / 1e9f
            // Limit updates to about 30 frames per second.
            if (elapsedSeconds < 1f / 30f) continue
            previousFrameNanos = frameNanos

            val frame = visualization.frame.value
            // Bands count only while playing and at most 250 ms old. A stale or future timestamp
            // passes null, which makes the bars decay toward rest.
            val isFresh = playing &&
                SystemClock.elapsedRealtime() - frame.timestamp in 0L..250L
            val moving = motion.update(
                bands = frame.bands.takeIf { isFresh },
                seconds = elapsedSeconds
            )
            state.value = motion.levels
            // While paused, the loop ends once every bar has settled. While playing, it runs until
            // the effect is cancelled.
            if (!playing && !moving) break
        }
    }

    val barColor = MaterialTheme.colorScheme.onPrimaryContainer
    Canvas(
        modifier = modifier
            .testTag("queuePlayingSpectrum")
            .semantics(mergeDescendants = false) {
                contentDescription = if (playing && active) {
                    "Espectro da faixa em reprodução"
                } else {
                    "Espectro em repouso"
                }
            }
    ) {
        val levels = state.value
        // At 320 px wide, each of the 32 columns is 10 px and each bar is 6.2 px, centred with 1.9
        // px on each side. A level of 0.18 fills 18% of the height, measured up from the bottom.
        val columnWidth = size.width / levels.size
        val barWidth = columnWidth * 0.62f
        levels.forEachIndexed { i, level ->
            val barHeight = size.height * level
            val top = size.height - barHeight
            drawRoundRect(
                color = barColor,
                topLeft = Offset(i * columnWidth + (columnWidth - barWidth) / 2f, top),
                size = Size(barWidth, barHeight),
                cornerRadius = CornerRadius(barWidth / 2f, barWidth / 2f)
            )
        }
    }
}
