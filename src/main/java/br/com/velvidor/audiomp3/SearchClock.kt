/*
 * Returns milliseconds since boot, including deep sleep, as a monotonic clock.
 */
package br.com.velvidor.audiomp3

import android.os.SystemClock

object SearchClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
