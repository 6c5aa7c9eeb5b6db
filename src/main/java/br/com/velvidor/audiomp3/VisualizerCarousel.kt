/*
 * Draws a looping, vertically stacked card carousel and moves it by drag, chevrons, dots or card
 * taps. A single float position, index, holds the fractional step. Rounding it gives the current
 * step, and wrapping that step with floorMod over the item count picks the item, so steps can grow
 * without bound while the items repeat. Drag deltas write the position directly. Buttons, dots and
 * card taps go through settle, which cancels any running move, reports the unwrapped target step,
 * then animates the position in a job kept in shared state. While that job exists the focus shadow
 * drops, drags start at once and the centre card becomes clickable.
 */
package br.com.velvidor.audiomp3

import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateTo
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

private val CardSettleEasing = CubicBezierEasing(0.22f, 0.12f, 0.24f, 1f)
/**
 * The first control point (1/3, 1) gives a starting slope of 3, so the curve begins at three times
 * its average speed; settle picks the fling duration with that in mind.
 */
private val FlingEasing = CubicBezierEasing(1f / 3f, 1f, 2f / 3f, 1f)

@Composable
fun <T> VisualizerCarousel(
    items: List<T>,
    step: Int,
    onStepChange: (Int) -> Unit,
    label: (T) -> String,
    tag: (T) -> String,
    modifier: Modifier = Modifier,
    captionHeight: Dp = 56.dp,
    header: @Composable () -> Unit,
    card: @Composable (T, Modifier, Dp, (() -> Unit)?) -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    val count = items.size
    val coroutineScope = rememberCoroutineScope()
    // Settle reads the callback through this State, so a job started earlier still reports to the
    // newest onStepChange.
    val latestOnStepChange = rememberUpdatedState(onStepChange)
    // Exponential decay with a friction multiplier of 0.97 and a velocity threshold of 0.65,
    // handed to the drag-end handler.
    val decay = remember { exponentialDecay<Float>(frictionMultiplier = 0.97f, absVelocityThreshold = 0.65f) }
    // Seeded from step only on first composition; after that the carousel drives the position
    // itself and reports steps out through onStepChange.
    val index = remember { mutableFloatStateOf(step.toFloat()) }
    // Holds the running settle job, or null at rest; settle stores it and clears it.
    val animation = remember { mutableStateOf<Job?>(null) }
    val isDragging = remember { mutableStateOf(false) }
    // The centre card's shadow sits at 5 dp at rest and 2 dp while dragging or settling, and
    // animates between the two over 210 ms.
    val focusElevationDp = if (isDragging.value || animation.value != null) 2f else 5f
    val animatedElevationDp by animateFloatAsState(
        targetValue = focusElevationDp,
        animationSpec = tween(210),
        label = "carouselFocusElevation",
    )
    val dragStartPosition = remember { mutableFloatStateOf(0f) }
    val dragOffsetPx = remember { mutableFloatStateOf(0f) }
    // derivedStateOf makes composition react only when the rounded step changes, not on every
    // animation frame of index.
    val nearestStep by remember { derivedStateOf { index.floatValue.roundToInt() } }
    // Requires a non-empty list, because floorMod throws ArithmeticException when count is zero.
    // Example: a nearestStep of -1 with 5 items selects index 4.
    val selectedIndex = Math.floorMod(nearestStep, count)
    val scrollState = rememberScrollState()
    val density = LocalDensity.current

    // Binds settle to this composable's scope, job holder, latest callback and position.
    fun settleTo(target: Int, initialVelocity: Float = 0f) =
        settle(coroutineScope, animation, latestOnStepChange, index, target, initialVelocity)

    // Takes the shorter way around the looping list.
    fun moveTo(targetIndex: Int) {
        val half = count / 2
        // Maps the raw difference into the range from -half to count-1-half. Example with 5 items:
        // selected 4, target 0 gives floorMod(-2, 5) = 3, minus 2 = +1, so the carousel moves one
        // step forward rather than four back. With 4 items, a tie of two steps goes backward.
        val delta = Math.floorMod(targetIndex - selectedIndex + half, count) - half
        settleTo(nearestStep + delta)
    }

    BoxWithConstraints(modifier = modifier) {
        // A font scale below 1 counts as 1, so the font-dependent terms can only add height.
        val fontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
        val minimumCardHeight = 278.dp + 30.dp * (fontScale - 1f)
        // At font scale 1 the layout turns compact below 464 dp of height. At 1.5 the card floor
        // is 293 dp and the threshold is 519 dp. In compact mode the upper column scrolls and the
        // stage gets a fixed height.
        val compactVertical = maxHeight < 186.dp + minimumCardHeight + 80.dp * (fontScale - 1f)

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .then(if (compactVertical) Modifier.verticalScroll(scrollState) else Modifier),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                header()
                BoxWithConstraints(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (compactVertical) Modifier.height(minimumCardHeight) else Modifier.weight(1f))
                        .padding(horizontal = if (compactVertical) 12.dp else 0.dp)
                        .clipToBounds()
                        .testTag("visualizerCarousel"),
                ) {
                    val stageWidth = maxWidth
                    val cardWidth = minOf(stageWidth * 0.94f, 520.dp)
                    val cardHeight = minOf(cardWidth * 0.54f, maxHeight * 0.42f)
                    val cardStackHeight = cardHeight + captionHeight * fontScale
                    // Example: a 400 by 600 dp stage gives a 376 dp card width and a height of
                    // min(203, 252) = 203 dp. Adding the 56 dp caption gives a stack of 259 dp,
                    // and the fitting spacing is (600 - 212.4) / 4.3 ≈ 90 dp. That is below 259 ×
                    // 0.52 ≈ 135, so the spacing is 90 dp.
                    val fittingSpacing = (maxHeight - cardStackHeight * 0.82f) / 4.3f
                    val spacing = minOf(cardStackHeight * 0.52f, fittingSpacing.coerceAtLeast(0.dp))
                    // The floor of 1 px keeps the travel division in the drag lambda from dividing
                    // by zero.
                    val strideY = with(density) { spacing.toPx() }.coerceAtLeast(1f)
                    val carouselState = rememberDraggableState { delta ->
                        dragOffsetPx.floatValue += delta
                        // Travel is counted in card strides. A downward drag lowers index, which
                        // pulls lower-numbered cards into view from above.
                        val travel = dragOffsetPx.floatValue / strideY
                        // Resistance fades out over the first two cards of travel.
                        val progress = (1f - abs(travel) / 2f).coerceIn(0f, 1f)
                        val smooth = progress * progress * (3f - progress * 2f)
                        // The position follows at 0.66 of the finger at the start and at the full
                        // rate from two strides on. Example: a travel of 1 gives progress 0.5 and
                        // smooth 0.5, so index moves 0.83 of a step.
                        index.floatValue = dragStartPosition.floatValue - travel * (1f - 0.34f * smooth)
                    }

                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .draggable(
                                state = carouselState,
                                orientation = Orientation.Vertical,
                                startDragImmediately = animation.value != null,
                                onDragStarted = {
                                    VisualizerCarouselDragStart(animation, index, dragStartPosition, dragOffsetPx, isDragging)()
                                },
                                onDragStopped = { velocity ->
                                    VisualizerCarouselDragEnd(
                                        density, strideY, decay, isDragging, dragOffsetPx, index,
                                        coroutineScope, animation, latestOnStepChange, dragStartPosition,
                                    )(velocity)
                                },
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        (-2..2).forEach { offsetFromSelection ->
                            val itemIndex = nearestStep + offsetFromSelection
                            val actualIndex = Math.floorMod(itemIndex, count)
                            val item = items[actualIndex]
                            // Keying by item keeps each card's composition attached to its item as
                            // nearestStep shifts the five slots.
                            key(item) {
                                // Only the centred card at rest has no click. Any other card, or
                                // the centre card during motion, settles onto its own index
                                // through the shortest way around.
                                val cardOnClick = if (offsetFromSelection == 0 && animation.value == null && !isDragging.value) {
                                    null
                                } else {
                                    {
                                        moveTo(actualIndex)
                                    }
                                }
                                card(
                                    item,
                                    Modifier
                                        .width(cardWidth)
                                        .zIndex((-abs(offsetFromSelection)).toFloat())
                                        .graphicsLayer {
                                            // index is read inside the layer block, so position
                                            // changes redraw the layer each frame without
                                            // recomposing the card.
                                            val relativePosition = itemIndex - index.floatValue
                                            val distance = abs(relativePosition)
                                            val progress = (1f - distance).coerceIn(0f, 1f)
                                            val smooth = progress * progress * (3f - progress * 2f)
                                            // At rest the centred card gets 1 + 5 = 6 dp of
                                            // shadow. A card a full step or more away gets 1 dp.
                                            val shadowDp = 1f + animatedElevationDp * smooth
                                            shape = PlayXCorner
                                            shadowElevation = shadowDp.dp.toPx()
                                            cameraDistance = this.density * 14f
                                            translationY = strideY * relativePosition
                                            rotationX = relativePosition * 6f
                                            // Opacity is 1 at the centre, 0.8 one step away and
                                            // 0.6 two steps away, then fades to zero by 2.5 steps.
                                            // That hides the outer slots before they swap items.
                                            alpha = ((2.5f - distance) / 0.5f).coerceIn(0f, 1f) * (1f - distance * 0.2f)
                                            scaleX = 1f - distance * 0.11f
                                            scaleY = 1f - distance * 0.11f
                                        },
                                    cardHeight,
                                    cardOnClick,
                                )
                            }
                        }
                    }
                }
            }

            Row(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .widthIn(max = 520.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The chevrons step the unwrapped position by one, so repeated presses keep
                // counting past the list ends while the displayed item wraps.
                IconButton(onClick = { settleTo(nearestStep - 1) }) {
                    Icon(
                        Icons.Filled.ChevronLeft,
                        contentDescription = stringResource(R.string.previous_card),
                    )
                }
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .selectableGroup(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Builds one dot per item, highlighted by the wrapped selectedIndex. A tap
                    // reaches the dot's item through moveTo, taking the shorter way around.
                    items.forEachIndexed { itemIndex, item ->
                        val selected = itemIndex == selectedIndex
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(44.dp)
                                .selectable(
                                    selected = selected,
                                    onClick = { moveTo(itemIndex) },
                                    role = Role.Tab,
                                )
                                .testTag("${tag(item)}CarouselDot")
                                .semantics { contentDescription = label(item) },
                            contentAlignment = Alignment.Center,
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(if (selected) 8.dp else 5.dp)
                                    .background(
                                        color = if (selected) {
                                            colorScheme.primary
                                        } else {
                                            colorScheme.onSurfaceVariant.copy(alpha = 0.38f)
                                        },
                                        shape = CircleShape,
                                    ),
                            )
                        }
                    }
                }
                IconButton(onClick = { settleTo(nearestStep + 1) }) {
                    Icon(
                        Icons.Filled.ChevronRight,
                        contentDescription = stringResource(R.string.next_card),
                    )
                }
            }
        }
    }
}

/**
 * Animates [position] to [target], reporting the unwrapped step to [saveStep] first; the running
 * job sits in [movement], so a later settle or a drag can cancel it.
 */
internal fun settle(
    scope: CoroutineScope,
    movement: MutableState<Job?>,
    saveStep: State<(Int) -> Unit>,
    position: MutableFloatState,
    target: Int,
    initialVelocity: Float = 0f,
) {
    // Cancelling first stops an older job from writing the position while this one runs. That
    // job's finally then sees a newer job in movement and leaves it in place.
    movement.value?.cancel()
    // The target step is reported before any animation, even if this job is later cancelled or
    // returns at once.
    saveStep.value(target)
    // Starting lazily ensures movement holds this job before the body runs, so the finally check
    // can match it even when the body returns at once.
    movement.value = scope.launch(start = CoroutineStart.LAZY) {
        try {
            val distance = abs(target - position.floatValue)
            // If the position already sits on the target, the job ends without animating.
            if (distance <= 0f) return@launch
            val spec = if (initialVelocity == 0f) {
                // Example: a distance of 0.4 takes 215 + 46 = 261 ms. Any distance above 1 takes a
                // flat 275 ms.
                tween<Float>(
                    durationMillis = if (distance <= 1f) (215f + distance * 115f).roundToInt() else 275,
                    easing = CardSettleEasing,
                )
            } else {
                // Example: a distance of 2 at a velocity of 12 takes 2 × 3000 / 12 = 500 ms. The
                // average speed is then velocity/3, and the easing's starting slope of 3 makes the
                // move begin at the given velocity when both are in steps per second.
                tween<Float>(
                    durationMillis = (distance * 3000f / abs(initialVelocity)).roundToInt().coerceAtLeast(1),
                    easing = FlingEasing,
                )
            }
            AnimationState(initialValue = position.floatValue).animateTo(
                targetValue = target.toFloat(),
                animationSpec = spec,
            ) {
                position.floatValue = value
            }
        } finally {
            // Only the job still recorded as current clears the holder, which returns the carousel
            // to its rest state.
            if (movement.value == coroutineContext[Job]) movement.value = null
        }
    }
    movement.value?.start()
}
