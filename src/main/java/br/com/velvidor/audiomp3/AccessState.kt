/*
 * Immutable record of access and VIP flags plus a server notice; three computed properties derive
 * feature availability, the refusal message and the need for support.
 */
package br.com.velvidor.audiomp3

data class AccessState(
    val ready: Boolean = false,
    val allowed: Boolean = false,
    val blocked: Boolean = false,
    val unavailable: Boolean = false,
    val checking: Boolean = false,
    val reference: String = "",
    val vipPlan: VipPlan = VipPlan.NONE,
    val vipActive: Boolean = false,
    val vipExpiresAt: Long = 0L,
    val vipDaysRemaining: Long? = null,
    val vipRevalidationRequired: Boolean = false,
    val vipPaid: Boolean = false,
    val vipHidden: Boolean = false,
    val vipFeaturesFree: Boolean = false,
    /** A notice from the access server, shown when not blank. */
    val message: String? = null
) {
    /**
     * True only when allowed and either VIP is active or VIP features are free; e.g. allowed with
     * vipFeaturesFree and no plan gives true.
     */
    val vipFeaturesAvailable: Boolean get() = allowed && (vipActive || vipFeaturesFree)
    val vipRequiredMessage: String
        get() = if (vipHidden) "Este recurso não está disponível no momento." else "Este recurso precisa do PlayX VIP."
    val needsSupport: Boolean get() = blocked
}
