/*
 * Drives long-press drag reordering of a lazy queue list. The handle's gestures feed a
 * QueueReorderState, each item reads that state for its offset and layering, and a frame loop
 * auto-scrolls near the viewport edges while refreshing the drop target. When a drag ends, the
 * state may yield a from/to pair that is passed to onMove.
 */
package br.com.velvidor.audiomp3

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun rememberQueueReorder(list: LazyListState, order: List<String>): QueueReorderState {
    val state = remember(list) { QueueReorderState(list) }
    // Pushes the latest order into the state after each composition without restarting any effect.
    SideEffect { state.sourceOrder = order }
    LaunchedEffect(order) { state.clear() }
    // Once awaitingCommit is set, either a new order or this 2000 ms timeout clears the state,
    // whichever comes first.
    LaunchedEffect(state.awaitingCommit) { if (state.awaitingCommit) { delay(2000L); state.clear() } }
    val density = LocalDensity.current
    val edge = with(density) { 72.dp.toPx() }
    // Auto-scrolls the list while the dragged item is near the top or bottom edge of the viewport.
    LaunchedEffect(state.draggedUri) {
        if (state.draggedUri == null) return@LaunchedEffect
        var last = withFrameNanos { it }
        while (state.draggedUri != null) {
            val now = withFrameNanos { it }
            // Caps the frame delta at 0.05 s so a stalled frame cannot cause one large scroll
            // jump.
            val seconds = ((now - last) / 1_000_000_000f).coerceAtMost(0.05f)
            last = now
            val layout = list.layoutInfo
            // Direction ramps linearly toward ±1 at the viewport edge; with edge 72 px and center
            // 36 px past viewportStart, direction is -0.5.
            val direction = when { state.center < layout.viewportStartOffset + edge -> -((layout.viewportStartOffset + edge - state.center) / edge).coerceAtMost(1f); state.center > layout.viewportEndOffset - edge -> ((state.center - layout.viewportEndOffset + edge) / edge).coerceAtMost(1f); else -> 0f }
            // At 72 px edge and -0.5 direction, a 0.016 s frame scrolls about -4 px.
            if (direction != 0f) list.scrollBy(edge * direction * 7f * seconds)
            // Refreshed every frame because scrolling moves items under a stationary finger.
            state.updateTarget()
        }
    }
    return state
}

/**
 * The dragged item is drawn above its siblings and slightly translucent, while every item takes
 * its translation from offset.
 */
fun Modifier.queueReorderAppearance(uri: String, drag: QueueReorderState): Modifier = zIndex(if (drag.draggedUri == uri) 1f else 0f).graphicsLayer { translationY = drag.offset(uri); alpha = if (drag.draggedUri == uri) 0.94f else 1f }

@Composable
fun QueueReorderHandle(uri: String, drag: QueueReorderState, title: String, onMove: (String, String) -> Unit) {
    val latestMove = rememberUpdatedState(onMove)
    Icon(PlayXIcons.Grip, null, Modifier.size(48.dp).testTag("queueDragHandle$uri").semantics { contentDescription = "Segure para arrastar e reordenar $title" }.pointerInput(uri, drag) {
        // The change is consumed so the list does not also scroll, only the vertical delta is
        // used, and latestMove lets this gesture, keyed only on uri and drag, call the newest
        // onMove.
        detectDragGesturesAfterLongPress(onDragStart = { drag.start(uri) }, onDragEnd = { drag.finish()?.let { (from, to) -> latestMove.value(from, to) } }, onDragCancel = drag::clear, onDrag = { change, amount -> change.consume(); drag.move(amount.y) })
    }.padding(12.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
}
