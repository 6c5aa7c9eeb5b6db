/*
 * Works out where a removed entry goes back into the queue and whether playback should return to
 * it.
 */
package br.com.velvidor.audiomp3

data class QueueRestorePlan(
    val order: List<String>,
    val insertion: Int,
    val restorePlayback: Boolean,
)

fun planQueueRestore(
    currentOrder: List<String>,
    currentUri: String?,
    removal: QueueRemoval,
): QueueRestorePlan? {
    /**
     * Null when the entry is already present, so a repeated restore adds no duplicate.
     */
    if (removal.uri in currentOrder) return null
    val nextIndex = removal.nextUri?.let { currentOrder.indexOf(it) } ?: -1
    val previousIndex = removal.previousUri?.let { currentOrder.indexOf(it) } ?: -1
    /**
     * Before the old next entry, else after the old previous one, else at the end; e.g. next gone
     * and previous at 2 gives 3.
     */
    val insertion = if (nextIndex >= 0) nextIndex else {
        if (previousIndex >= 0) previousIndex + 1 else currentOrder.size
    }
    val nextOrder = currentOrder.toMutableList()
    nextOrder.add(insertion, removal.uri)
    return QueueRestorePlan(
        order = nextOrder,
        insertion = insertion,
        restorePlayback = removal.wasCurrent && currentUri == removal.expectedCurrent
    )
}
