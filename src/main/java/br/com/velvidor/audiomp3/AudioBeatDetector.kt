/*
 * Flags bass onsets frame by frame and keeps the previous level, a running average and the last
 * beat time between calls, so frames must arrive in playback order.
 */
package br.com.velvidor.audiomp3

class AudioBeatDetector {
    private var previousBass = 0f
    private var averageBass = 0f
    private var lastBeatUs: Long? = null

    fun detect(bass: Float, signal: Float, positionUs: Long): Float {
        val flux = bass - previousBass
        val isCandidate = bass > maxOf(0.016f, averageBass * 1.18f, signal * 0.23f) &&
            flux > maxOf(0.009f, previousBass * 0.18f, averageBass * 0.16f)
        previousBass = bass
        // Moving average: going from 0.1 toward 0.2, it becomes 0.1035.
        averageBass += (bass - averageBass) * 0.035f
        val lastBeat = lastBeatUs
        // Beats closer than 135 ms to the previous one are ignored.
        if (!isCandidate || (lastBeat != null && positionUs - lastBeat < 135_000L)) return 0f
        lastBeatUs = positionUs
        // A flux of 0.1 gives 0.6, and any flux above about 0.205 is capped at 1.
        return (flux * 3.8f + 0.22f).coerceAtMost(1f)
    }
}
