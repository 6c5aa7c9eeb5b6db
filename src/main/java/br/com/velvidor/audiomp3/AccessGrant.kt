/*
 * Holds one device's access decision, with all times in seconds compared against a caller-supplied
 * now. allows() gates every other check, and the VIP and free-feature checks also require
 * deviceAuthenticated.
 */
package br.com.velvidor.audiomp3

data class AccessGrant(
    val deviceId: String,
    val status: String,
    val firstSeen: Long,
    val expiresAt: Long,
    val issuedAt: Long,
    val refreshAfter: Long,
    val vipPlan: VipPlan = VipPlan.NONE,
    val vipExpiresAt: Long = 0L,
    val vipGranted: Boolean = false,
    val vipValidUntil: Long = 0L,
    val deviceAuthenticated: Boolean = false,
    val purchaseEmail: String? = null,
    val vipHidden: Boolean = false,
    val vipFeaturesFree: Boolean = false
) {
    fun allows(): Boolean = status == "liberado" || status == "automatico"
    /**
     * LIFETIME ignores vipExpiresAt, while ANNUAL stays valid only while now is strictly before
     * it.
     */
    fun hasVipPlan(now: Long): Boolean {
        if (!allows() || !vipGranted) return false
        return when (vipPlan) {
            VipPlan.LIFETIME -> true
            VipPlan.ANNUAL -> now < vipExpiresAt
            VipPlan.NONE -> false
        }
    }
    // The VIP validity window must lie after issuance and within the offline limit.
    fun allowsVip(now: Long): Boolean {
        // Example: with issuedAt 1000, vipValidUntil must fall in 1001..605800; with now at 605800
        // the check already fails.
        return deviceAuthenticated && hasVipPlan(now) && vipValidUntil >= issuedAt + 1 && vipValidUntil <= issuedAt + VIP_OFFLINE_SECONDS && now < vipValidUntil
    }
    fun allowsFreeFeatures(now: Long): Boolean {
        // Free features hold from issuedAt until seven days later, exclusive, independent of any
        // VIP plan.
        return deviceAuthenticated && allows() && vipFeaturesFree && now >= issuedAt && now < issuedAt + VIP_OFFLINE_SECONDS
    }
    // Blocked grants wait for refreshAfter; others refresh one day after issuance.
    fun needsRefresh(now: Long): Boolean {
        // Example: with issuedAt 1000 and a status other than "bloqueado", a refresh is due once
        // now reaches 87400.
        val deadline = if (status == "bloqueado") refreshAfter else issuedAt + 86_400L
        return now >= deadline
    }
}
