/*
 * Checks AccessGrant's status and refresh-timing rules, and AccessRefreshPolicy.needsServer, on
 * hand-built grants with no server or storage involved.
 */
package br.com.velvidor.audiomp3

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccessRulesTest {
    /**
     * The defaults put issue at second 1,000 and refreshAfter at 5,000, so the timing cases below
     * are offsets from these.
     */
    private fun grant(status: String, issuedAt: Long = 1_000L, refreshAfter: Long = 5_000L) =
        AccessGrant("device", status, firstSeen = 0L, expiresAt = 0L, issuedAt = issuedAt, refreshAfter = refreshAfter)

    @Test
    fun onlyReleasedStatusesAllowAccess() {
        assertTrue(grant("liberado").allows())
        assertTrue(grant("automatico").allows())
        assertFalse(grant("bloqueado").allows())
    }

    @Test
    fun blockedGrantWaitsForRefreshAfterWhileOthersRefreshADayAfterIssue() {
        assertFalse(grant("bloqueado").needsRefresh(4_999L))
        assertTrue(grant("bloqueado").needsRefresh(5_000L))
        // 86,400 seconds is one day after issuedAt: at 87,399 a released grant is still fresh, and
        // at 87,400 it needs refreshing.
        assertFalse(grant("liberado").needsRefresh(1_000L + 86_399L))
        assertTrue(grant("liberado").needsRefresh(1_000L + 86_400L))
        // With no grant the server is always needed, and rollback requires it even for a fresh
        // grant.
        assertTrue(AccessRefreshPolicy.needsServer(null, 0L, force = false, rollback = false))
        assertTrue(AccessRefreshPolicy.needsServer(grant("liberado"), 0L, force = false, rollback = true))
        assertFalse(AccessRefreshPolicy.needsServer(grant("liberado"), 2_000L, force = false, rollback = false))
    }
}
