/*
 * Tracks a drag-to-reorder gesture over a lazy list whose row keys are URI strings. The caller
 * sets sourceOrder and then calls start, move with each drag delta, and finish on release.
 * previewOrder holds the live reordered list, and offset gives the dragged row's shift from its
 * laid-out slot. An accepted drop blocks new drags until clear is called.
 */
package br.com.velvidor.audiomp3

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class QueueReorderState(val list: LazyListState) {
    /**
     * start snapshots this order, and clear compares the preview against it.
     */
    var sourceOrder: List<String> = emptyList()
    private var startedOrder: List<String> = emptyList()
    var previewOrder by mutableStateOf<List<String>?>(null)
        private set
    var draggedUri by mutableStateOf<String?>(null)
        private set
    var targetUri by mutableStateOf<String?>(null)
        private set
    /**
     * Pointer position along the list axis, starting at the dragged row's middle.
     */
    var center by mutableFloatStateOf(0f)
        private set
    // Set when a drop is accepted, until clear() is called.
    var awaitingCommit by mutableStateOf(false)
        private set

    fun start(uri: String) {
        if (awaitingCommit) return
        // Only a row that is currently laid out can start a drag.
        val row = list.layoutInfo.visibleItemsInfo.firstOrNull { it.key == uri } ?: return
        draggedUri = uri
        targetUri = uri
        startedOrder = sourceOrder
        previewOrder = startedOrder
        center = row.offset + row.size / 2f
    }

    fun move(amount: Float) {
        if (draggedUri == null) return
        center += amount
        updateTarget()
    }

    fun updateTarget() {
        val layout = list.layoutInfo
        val order = previewOrder ?: return
        val fromIndex = draggedUri?.let { order.indexOf(it) } ?: -1
        if (fromIndex < 0) return
        // Skip while the laid-out rows don't match the preview order.
        if (layout.visibleItemsInfo.any { order.getOrNull(it.index) != it.key }) return
        // Clamping makes a pointer dragged past either edge act as if it were at that edge.
        val pointer = center.coerceIn(
            layout.viewportStartOffset.toFloat(),
            layout.viewportEndOffset.toFloat()
        )
        val visible = layout.visibleItemsInfo
        // Prefers the last visible row after the dragged one whose midpoint the pointer has
        // passed, else the first row before it whose midpoint lies past the pointer; e.g. dragging
        // index 2 beyond the midpoints of rows 3 and 4 targets 4.
        val withinReach = visible.lastOrNull { row ->
            row.index > fromIndex && pointer > row.offset + row.size / 2f
        } ?: visible.firstOrNull { row ->
            row.index < fromIndex && pointer < row.offset + row.size / 2f
        }
        val target = withinReach?.key as? String ?: return
        val targetIndex = order.indexOf(target)
        if (fromIndex < 0 || targetIndex < 0 || fromIndex == targetIndex) return
        // Keep the first visible row in place while the order changes.
        preserveViewport()
        val next = order.toMutableList()
        // Moving the dragged entry to the target index shifts every row between them by one.
        next.add(targetIndex, next.removeAt(fromIndex))
        previewOrder = next
        targetUri = target
    }

    /**
     * Maps the dragged entry's final preview index back into the starting order; e.g. start
     * [a,b,c] and preview [b,c,a] while dragging a gives index 2, so c.
     */
    fun dropTarget(): String? {
        val source = startedOrder
        val preview = previewOrder ?: return null
        val finalIndex = draggedUri?.let { preview.indexOf(it) } ?: -1
        return source.getOrNull(finalIndex)
    }

    // Returns the accepted move, if any, and keeps the preview until clear().
    fun finish(): Pair<String, String>? {
        val dragged = draggedUri
        val target = dropTarget()
        // No drag, no target, or a drop onto itself counts as a cancel and resets all state.
        if (dragged == null || target == null || dragged == target) {
            clear()
            return null
        }
        draggedUri = null
        targetUri = null
        awaitingCommit = true
        return dragged to target
    }

    fun clear() {
        val order = previewOrder
        // Pins the scroll only when the list is about to revert from a reordered preview.
        if (order != null && order != sourceOrder) preserveViewport()
        draggedUri = null
        targetUri = null
        previewOrder = null
        awaitingCommit = false
    }

    // Pins the current scroll position for the next layout pass.
    private fun preserveViewport() {
        list.requestScrollToItem(list.firstVisibleItemIndex, list.firstVisibleItemScrollOffset)
    }

    fun offset(uri: String): Float {
        if (draggedUri != uri) return 0f
        val visible = list.layoutInfo.visibleItemsInfo.firstOrNull { it.key == uri } ?: return 0f
        // Distance from the row's laid-out middle to the pointer, used to draw the row where it is
        // being dragged.
        return center - visible.offset - visible.size / 2f
    }
}
