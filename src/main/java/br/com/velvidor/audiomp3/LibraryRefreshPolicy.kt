/*
 * Allows a refresh when forced, when the clock went backwards, or after 30 seconds.
 */
package br.com.velvidor.audiomp3

internal object LibraryRefreshPolicy {
    fun shouldRefresh(lastRefresh: Long, now: Long, force: Boolean): Boolean {
        return force || now < lastRefresh || now - lastRefresh >= 30_000
    }
}
