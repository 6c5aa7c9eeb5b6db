/*
 * Equalizes 16-bit PCM. onConfigure rejects every other encoding. queueInput hands each buffer to
 * the optional spectrum sink, rebuilds one peaking filter per usable band whenever the equalizer
 * returns a different gains list, then scales each sample by a headroom factor and runs it through
 * the filters in order. Filter state is kept per channel across buffers. Flush and reset drop the
 * remembered gains so the next buffer starts with fresh filters, and they, along with end of
 * stream, flush the spectrum sink.
 */
package br.com.velvidor.audiomp3

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import androidx.media3.common.audio.AudioProcessor.StreamMetadata
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/** Applies the RBJ peaking-filter EQ to 16-bit PCM and feeds the optional spectrum sink. */
internal class MusicPcmProcessor(
    private val equalizer: PlaybackEqualizer,
    private val spectrum: AudioSpectrumSink? = null,
) : BaseAudioProcessor() {
    private var filters = arrayOf<PeakingFilter>()
    private var headroom = 1.0
    /**
     * Compared by identity, so a new list instance triggers a rebuild even when its values are
     * equal, and null always forces one.
     */
    private var activeGains: List<Int>? = null

    override fun onConfigure(inputAudioFormat: AudioFormat): AudioFormat =
        if (inputAudioFormat.encoding == C.ENCODING_PCM_16BIT) inputAudioFormat
        else AudioFormat.NOT_SET
    override fun onFlush(streamMetadata: StreamMetadata) { activeGains = null; flushSpectrum() }
    override fun onQueueEndOfStream() { flushSpectrum() }
    override fun onReset() { activeGains = null; filters = arrayOf(); flushSpectrum() }

    private fun flushSpectrum() {
        spectrum?.flush(inputAudioFormat.sampleRate, inputAudioFormat.channelCount, inputAudioFormat.encoding)
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val remaining = inputBuffer.remaining()
        if (remaining == 0) return
        // The sink gets a read-only view with its own position, so reading it leaves inputBuffer
        // intact for the filtering below.
        if (spectrum?.isActive == true) spectrum.handleBuffer(inputBuffer.asReadOnlyBuffer())
        val gains = equalizer.gains
        // Filters are rebuilt only when the equalizer hands out a new gains list.
        if (gains !== activeGains) {
            val format = inputAudioFormat
            var maxGain = 0
            filters = equalizer.frequencies.mapIndexedNotNull { index, frequency ->
                val gain = gains.getOrElse(index) { 0 }.coerceIn(-1_500, 1_500)
                // Bands at or above Nyquist are dropped, e.g. 24,000 Hz at a 48,000 Hz sample
                // rate.
                if (gain == 0 || frequency * 2 >= format.sampleRate) null else {
                    maxGain = max(maxGain, gain)
                    PeakingFilter(frequency, gain, format.sampleRate, format.channelCount)
                }
            }.toTypedArray()
            // Attenuates by the largest boost: maxGain 600 (+6 dB) gives 10^-0.3 ≈ 0.50, while
            // cuts alone leave maxGain 0 and headroom 1.0.
            headroom = 10.0.pow(-maxGain / 2_000.0)
            activeGains = gains
        }
        val output = replaceOutputBuffer(remaining)
        val channels = inputAudioFormat.channelCount
        // Only whole frames are filtered: a stereo buffer of 1,026 bytes (not a multiple of 4) is
        // copied unfiltered, as is any buffer when no band is active.
        if (filters.isNotEmpty() && remaining % (channels * Short.SIZE_BYTES) == 0) {
            inputBuffer.order(ByteOrder.LITTLE_ENDIAN)
            output.order(ByteOrder.LITTLE_ENDIAN)
            while (inputBuffer.hasRemaining()) {
                for (channel in 0 until channels) {
                    var sample = inputBuffer.short * headroom
                    for (filter in filters) sample = filter.process(sample, channel)
                    output.putShort(sample.roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort())
                }
            }
        } else output.put(inputBuffer)
        output.flip()
    }

    /** Normalized biquad in transposed direct form II; for a peaking filter a1 equals b1. */
    private class PeakingFilter(frequency: Int, gain: Int, sampleRate: Int, channels: Int) {
        private val omega = 2 * PI * frequency / sampleRate
        private val amplitude = 10.0.pow(gain / 4_000.0)
        private val alpha = sin(omega) / (2 * 0.8)
        private val a0 = alpha / amplitude + 1
        private val b0 = (alpha * amplitude + 1) / a0
        private val b1 = -2 * cos(omega) / a0
        private val b2 = (1 - alpha * amplitude) / a0
        private val a2 = (1 - alpha / amplitude) / a0
        private val first = DoubleArray(channels); private val second = DoubleArray(channels)

        fun process(input: Double, channel: Int): Double {
            val output = b0 * input + first[channel]
            // b1 * (input - output) folds b1·x − a1·y into one multiply.
            first[channel] = b1 * (input - output) + second[channel]
            second[channel] = b2 * input - a2 * output
            return output
        }
    }
}
