package br.com.velvidor.audiomp3

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sqrt

/**
 * Finds beats in 16-bit PCM: per window of about 23 ms it measures the bass (a 150 Hz low-pass
 * of the channel mix) and the full-band level, and hands both to [AudioBeatDetector]. Reads
 * through a duplicate, so the caller's buffer position is left as it was.
 */
class PcmBeatAnalyzer(
    private val sampleRate: Int,
    private val channelCount: Int,
) {
    private var detector = AudioBeatDetector()
    private val windowFrames = (sampleRate / 43).coerceAtLeast(1)
    private val lowPass = 1f - exp(-2f * PI.toFloat() * 150f / sampleRate)
    private var low = 0f
    private var bassSum = 0f
    private var signalSum = 0f
    private var frames = 0
    private var windowStartUs = 0L

    fun analyze(buffer: ByteBuffer, presentationTimeUs: Long, onBeat: (positionUs: Long, strength: Float) -> Unit) {
        val input = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        val frameBytes = 2 * channelCount
        val count = input.remaining() / frameBytes
        val start = input.position()
        for (frame in 0 until count) {
            if (frames == 0) windowStartUs = presentationTimeUs + frame * 1_000_000L / sampleRate
            var mix = 0f
            for (channel in 0 until channelCount) {
                mix += input.getShort(start + frame * frameBytes + channel * 2) / 32768f
            }
            mix /= channelCount
            low += (mix - low) * lowPass
            bassSum += low * low
            signalSum += mix * mix
            if (++frames == windowFrames) {
                val strength = detector.detect(sqrt(bassSum / frames), sqrt(signalSum / frames), windowStartUs)
                if (strength > 0f) onBeat(windowStartUs, strength)
                frames = 0
                bassSum = 0f
                signalSum = 0f
            }
        }
    }

    fun reset() {
        detector = AudioBeatDetector()
        low = 0f
        bassSum = 0f
        signalSum = 0f
        frames = 0
    }
}
