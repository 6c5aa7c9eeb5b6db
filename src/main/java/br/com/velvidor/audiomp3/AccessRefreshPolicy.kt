/*
 * The server is asked when forced, with no grant, on rollback, or once the grant's refresh is due.
 */
package br.com.velvidor.audiomp3

object AccessRefreshPolicy {
    /**
     * The null check comes before grant.needsRefresh.
     */
    fun needsServer(grant: AccessGrant?, now: Long, force: Boolean, rollback: Boolean): Boolean =
        force || grant == null || rollback || grant.needsRefresh(now)
}
