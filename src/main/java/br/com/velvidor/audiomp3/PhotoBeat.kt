package br.com.velvidor.audiomp3

/**
 * A beat published for the photo ripple: timestamp is SystemClock.elapsedRealtime() in ms.
 */
data class PhotoBeat(
    val timestamp: Long,
    val strength: Float,
)
