/*
 * Finishes a carousel drag by picking an integer target step and passing it to settle, using the
 * state that VisualizerCarouselDragStart set. A fast fling that also moved at least half the snap
 * distance projects a target with the decay spec. Otherwise the target comes from the drag start
 * position and the pixels dragged.
 */
package br.com.velvidor.audiomp3

import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.animation.core.calculateTargetValue
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.math.abs
import kotlin.math.roundToInt

internal class VisualizerCarouselDragEnd(
    private val density: Density,
    private val stepPixels: Float,
    private val decay: DecayAnimationSpec<Float>,
    private val dragging: MutableState<Boolean>,
    private val dragPixels: MutableFloatState,
    private val position: MutableFloatState,
    private val scope: CoroutineScope,
    private val movement: MutableState<Job?>,
    private val saveStep: State<(Int) -> Unit>,
    private val dragStart: MutableFloatState
) {
    suspend operator fun invoke(velocity: Float) {
        dragging.value = false
        // Both thresholds are in dp, so the behaviour stays the same across screen densities.
        val snapThreshold = with(density) { 14.dp.toPx() }
        val flingVelocityThreshold = with(density) { 720.dp.toPx() }
        if (
            abs(velocity) >= flingVelocityThreshold &&
            abs(dragPixels.floatValue) >= snapThreshold * 0.5f
        ) {
            // Fling: the carousel moves against the drag direction.
            val speed = (abs(velocity) / stepPixels).coerceIn(5f, 28f)
            // Speed is velocity divided by stepPixels, clamped to 5..28 steps, and the sign is
            // flipped because dragging left advances.
            val stepVelocity = if (velocity < 0f) speed else -speed
            val target = decay.calculateTargetValue(position.floatValue, stepVelocity).roundToInt()
            settle(scope, movement, saveStep, position, target, stepVelocity)
        } else {
            val base = dragStart.floatValue.roundToInt()
            val carried = dragPixels.floatValue / stepPixels
            // With dragStart 3.0 and stepPixels 300, a drag of -100 px gives carried -0.33 and
            // target 4, while -450 px gives 3 + 1.5 = 4.5, which rounds to 5.
            val target = if (abs(dragPixels.floatValue) < snapThreshold) {
                base
            } else if (abs(carried) >= 1f) {
                (dragStart.floatValue - carried).roundToInt()
            } else if (dragPixels.floatValue < 0f) {
                base + 1
            } else {
                base - 1
            }
            settle(scope, movement, saveStep, position, target)
        }
    }
}
