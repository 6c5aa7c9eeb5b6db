/*
 * Taps decoded audio from a Media3 TeeAudioProcessor and turns it into visualizer frames. flush
 * records the stream format and resets state, and it must run before handleBuffer accepts
 * anything, because the starting encoding is not 16-bit PCM. handleBuffer mixes each 16-bit frame
 * down to one mono sample and fills a 1024-sample block. When a block is full and at least 32 ms
 * have passed since the last frame, analyze builds 32 level bars and 96 waveform points and
 * publishes them to the shared AudioVisualization.
 */
package br.com.velvidor.audiomp3

import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.audio.TeeAudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

@OptIn(UnstableApi::class)
class AudioSpectrumSink(
    private val visualization: AudioVisualization,
) : TeeAudioProcessor.AudioBufferSink {
    val isActive: Boolean
        get() = visualization.active
    private val samples = DoubleArray(FFT_SIZE)
    private val real = DoubleArray(FFT_SIZE)
    private val imaginary = DoubleArray(FFT_SIZE)
    /**
     * Hann window, 0 at index 0 and 1023 and 1 at the centre, tapering the block edges to limit
     * spectral leakage; its average gain of 0.5 is why magnitudes are later scaled by 4/N rather
     * than 2/N.
     */
    private val window = DoubleArray(FFT_SIZE) { index ->
        0.5 - 0.5 * cos(2.0 * Math.PI * index / (FFT_SIZE - 1))
    }
    /**
     * Number of mono samples already written into samples; reset whenever the format changes or
     * input is dropped, so a block never mixes old and new audio.
     */
    private var count = 0
    private var sampleRate = 44_100
    private var channels = 2
    private var encoding = 0
    private var lastFrame = 0L

    override fun flush(
        sampleRateHz: Int,
            channelCount: Int,
        encoding: Int,
    ) {
        sampleRate = sampleRateHz
        channels = channelCount
        this.encoding = encoding
        count = 0
        lastFrame = 0L
        visualization.clear()
    }

    override fun handleBuffer(buffer: ByteBuffer) {
        if (
            !visualization.active ||
            encoding != C.ENCODING_PCM_16BIT ||
            channels <= 0 ||
            sampleRate <= 0
        ) {
            count = 0
            return
        }
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        val frameSize = channels * Short.SIZE_BYTES
        // Each short read advances the buffer, so the loop consumes it; a trailing piece smaller
        // than one frame is left unread.
        while (buffer.remaining() >= frameSize) {
            var sum = 0.0
            // Samples are scaled into [-1, 1) and channels averaged, e.g. stereo 0.5 and -0.5 give
            // 0.
            repeat(channels) { sum += buffer.short / 32768.0 }
            samples[count++] = sum / channels
            // A full block is always restarted; if it lands within 32 ms of the last frame it is
            // discarded unanalysed. At 44.1 kHz a block spans about 23 ms, so not every block is
            // published.
            if (count == FFT_SIZE) {
                count = 0
                val now = SystemClock.elapsedRealtime()
                if (now - lastFrame >= MINIMUM_FRAME_INTERVAL_MILLIS) {
                    lastFrame = now
                    analyze(now)
                }
            }
        }
    }

    private fun analyze(timestamp: Long) {
        // Subtracting the mean strips DC so it cannot leak into the lowest bars or offset the
        // waveform.
        val mean = samples.average()
        samples.indices.forEach { index ->
            real[index] = (samples[index] - mean) * window[index]
            imaginary[index] = 0.0
        }

        // In-place radix-2 FFT: bit-reversal permutation, then butterflies.
        var reversed = 0
        // reversed holds index with its bits mirrored, advanced by adding one from the top bit
        // down; swapping only when index < reversed moves each pair once, and only real needs it
        // because imaginary is all zero.
        for (index in 1 until real.size) {
            var bit = real.size shr 1
            while (true) {
                val wasSet = reversed and bit
                reversed = reversed xor bit
                if (wasSet == 0) break
                bit = bit shr 1
            }
            if (index < reversed) {
                val swap = real[index]
                real[index] = real[reversed]
                real[reversed] = swap
            }
        }
        var length = 2
        while (length <= real.size) {
            val angle = -2.0 * Math.PI / length
            val cosStep = cos(angle)
            val sinStep = sin(angle)
            for (start in 0 until real.size step length) {
                val half = length / 2
                var twiddleReal = 1.0
                var twiddleImaginary = 0.0
                for (offset in 0 until half) {
                    val even = start + offset
                    val odd = even + half
                    val oddReal = real[odd]
                    val oddImaginary = imaginary[odd]
                    val productReal = oddReal * twiddleReal - oddImaginary * twiddleImaginary
                    val productImaginary = oddReal * twiddleImaginary + oddImaginary * twiddleReal
                    real[odd] = real[even] - productReal
                    imaginary[odd] = imaginary[even] - productImaginary
                    real[even] += productReal
                    imaginary[even] += productImaginary
                    val nextReal = twiddleReal * cosStep - twiddleImaginary * sinStep
                    twiddleImaginary = twiddleReal * sinStep + twiddleImaginary * cosStep
                    twiddleReal = nextReal
                }
            }
            length = length shl 1
        }

        val minimumFrequency = 45.0
        val maximumFrequency = min(16_000.0, sampleRate / 2.0)
        // Bars are spaced logarithmically between the minimum and maximum frequency.
        val ratio = maximumFrequency / minimumFrequency
        val bars = FloatArray(BAR_COUNT) { index ->
            val startFrequency = ratio.pow(index / BAR_COUNT.toDouble()) * minimumFrequency
            val endFrequency = ratio.pow((index + 1) / BAR_COUNT.toDouble()) * minimumFrequency
            // Bin = frequency * N / sampleRate; at 44.1 kHz a bin is about 43 Hz, so 45 Hz maps to
            // bin 1 and 16 kHz to bin 371. Clamping to 1..N/2-1 skips DC and the mirrored half,
            // and low bars may share one bin.
            val start = (startFrequency * real.size / sampleRate).toInt()
                .coerceIn(1, real.size / 2 - 1)
            val end = (endFrequency * real.size / sampleRate).toInt()
                .coerceIn(start, real.size / 2 - 1)
            var magnitude = 0.0
            for (frequencyIndex in start..end) {
                // Each bar takes the peak of its bins; the 4/N scale makes a full-scale sine read
                // about 1, i.e. 0 dB.
                magnitude = max(
                    magnitude,
                    hypot(real[frequencyIndex], imaginary[frequencyIndex]) * 4.0 / real.size,
                )
            }
            // The 1e-5 floor avoids log10(0); -65..0 dB maps linearly to 0..1, e.g. -32.5 dB gives
            // 0.5.
            val db = 20.0 * log10(max(magnitude, 1.0E-5))
            ((db + 65.0) / 65.0).toFloat().coerceIn(0f, 1f)
        }
        // Each of the 96 points averages 10 or 11 consecutive unwindowed samples minus the mean,
        // amplified 2.5 times and clamped to [-1, 1].
        val wave = FloatArray(WAVE_COUNT) { index ->
            val startSample = samples.size * index / WAVE_COUNT
            val endSample = samples.size * (index + 1) / WAVE_COUNT
            var total = 0.0
            for (sampleIndex in startSample until endSample) {
                total += samples[sampleIndex] - mean
            }
            (total / (endSample - startSample) * 2.5)
                .toFloat()
                .coerceIn(-1f, 1f)
        }
        visualization.publish(AudioVisualizationFrame(bars, wave, timestamp))
    }

    private companion object {
        /**
         * Must stay a power of two for the radix-2 FFT loops.
         */
        const val FFT_SIZE = 1024
        const val MINIMUM_FRAME_INTERVAL_MILLIS = 32L
        const val BAR_COUNT = 32
        const val WAVE_COUNT = 96
    }
}
