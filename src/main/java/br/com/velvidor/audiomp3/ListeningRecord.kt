/*
 * Holds a play count and last-played time, both defaulting to zero.
 */
package br.com.velvidor.audiomp3

data class ListeningRecord(
    val count: Int = 0,
    val lastPlayed: Long = 0L,
)
