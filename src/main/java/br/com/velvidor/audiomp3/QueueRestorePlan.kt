package br.com.velvidor.audiomp3

/**
 * insertion is the index of the restored URI within order.
 */
data class QueueRestorePlan(
    val order: List<String>,
    val insertion: Int,
    val restorePlayback: Boolean,
)
