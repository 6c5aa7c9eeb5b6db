/*
 * Begins a carousel drag by stopping any running movement, saving the current position as
 * dragStart and clearing the dragPixels that VisualizerCarouselDragEnd reads.
 */
package br.com.velvidor.audiomp3

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class VisualizerCarouselDragStart(
    private val movement: MutableState<Job?>,
    private val position: MutableFloatState,
    private val dragStart: MutableFloatState,
    private val dragPixels: MutableFloatState,
    private val dragging: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // The job is cancelled first so it cannot change position after position is copied into
        // dragStart.
        movement.value?.cancel()
        movement.value = null
        dragStart.floatValue = position.floatValue
        dragPixels.floatValue = 0f
        dragging.value = true
    }
}
