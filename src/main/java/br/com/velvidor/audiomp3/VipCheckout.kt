/*
 * Holds checkout state; the defaults mean unavailable, no email, and no pending plan or order.
 */
package br.com.velvidor.audiomp3

data class VipCheckout(
    val available: Boolean = false,
    val hasEmail: Boolean = false,
    val pendingPlan: VipPlan = VipPlan.NONE,
    val pendingStatus: String = "",
    val cancelOrderRef: String = "",
)
