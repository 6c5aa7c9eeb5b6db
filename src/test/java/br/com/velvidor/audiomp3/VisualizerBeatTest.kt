/*
 * Feeds generated mono 16-bit PCM at 44.1 kHz into PcmBeatAnalyzer directly, and also through
 * AudioSpectrumSink and AudioVisualization into VisualizerMotion. It checks when beats and
 * particle pulses appear and when they expire. pcm turns a function of time into little-endian
 * samples scaled by 32767. beats cuts two seconds into 4096-byte chunks, each with its start time
 * in microseconds. The second test steps the sink, the system clock and the motion together in
 * 1/30 s ticks.
 */
package br.com.velvidor.audiomp3

import android.os.SystemClock
import androidx.media3.common.C
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin

/** Beat analysis and background particle rules, fed with generated 16-bit PCM. */
@RunWith(RobolectricTestRunner::class)
class VisualizerBeatTest {
    private val rate = 44_100

    /** Mono PCM, little endian, from a function of time in seconds. */
    private fun pcm(fromSeconds: Float, seconds: Float, sample: (Float) -> Float): ByteBuffer {
        // frames = seconds × 44100, with 2 bytes per frame, so 0.1 s gives 4410 frames and 8820
        // bytes.
        val frames = (seconds * rate).toInt()
        val buffer = ByteBuffer.allocate(frames * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (frame in 0 until frames) {
            // Each frame's time is fromSeconds plus frame/rate, so consecutive buffers continue
            // the same waveform. An amplitude of 0.8 becomes about 26213.
            buffer.putShort((sample(fromSeconds + frame / rate.toFloat()) * 32767f).toInt().toShort())
        }
        buffer.flip()
        return buffer
    }

    /** 100 ms kicks of 60 Hz every 500 ms, the first at 0.25 s; silence between them. */
    private fun kicks(time: Float): Float {
        // At 0.8 s, since = 0.55 % 0.5 = 0.05, which falls inside the 0.1 s kick; at 0.5 s, since
        // is 0.25 and the sample is silent.
        val since = (time - 0.25f) % 0.5f
        return if (time >= 0.25f && since < 0.1f) 0.8f * sin(2f * PI.toFloat() * 60f * since) else 0f
    }

    private fun beats(sample: (Float) -> Float): List<Long> {
        val analyzer = PcmBeatAnalyzer(rate, 1)
        val found = mutableListOf<Long>()
        val all = pcm(0f, 2f, sample)
        var offset = 0
        while (offset < all.limit()) {
            val slice = all.duplicate().order(ByteOrder.LITTLE_ENDIAN)
            slice.position(offset)
            // Chunks are 4096 bytes (2048 frames); the last one is cut at the buffer's end.
            slice.limit(minOf(offset + 4096, all.limit()))
            // The chunk's start in µs is byte offset / 2 frames converted by the rate. For
            // example, offset 4096 is 2048 frames, which is 46439 µs after integer division.
            analyzer.analyze(slice, offset / 2 * 1_000_000L / rate) { positionUs, strength ->
                assertTrue(strength in 0f..1f)
                found += positionUs
            }
            // The sink hands the same buffer on, so the analyzer must leave it unread.
            assertEquals(offset, slice.position())
            offset += 4096
        }
        return found
    }

    @Test
    fun analyzerFindsOneBeatPerBassKickAndNoneInATrebleTone() {
        val found = beats(::kicks)
        // Kicks start at 0.25, 0.75, 1.25 and 1.75 s. Each beat may be reported up to 25 ms early
        // or up to 60 ms late.
        val kickStarts = listOf(250_000L, 750_000L, 1_250_000L, 1_750_000L)
        assertEquals(kickStarts.size, found.size)
        kickStarts.zip(found).forEach { (kick, beat) ->
            assertTrue("beat $beat for kick $kick", beat in kick - 25_000L..kick + 60_000L)
        }
        // A 2 kHz tone at the same amplitude contains no bass, so it must give no beats at all.
        assertEquals(emptyList<Long>(), beats { time -> 0.8f * sin(2f * PI.toFloat() * 2_000f * time) })
    }

    @Test
    fun bassKickThroughTheSpectrumSpawnsPulsesThatOutliveTheirRings() {
        val visualization = AudioVisualization()
        visualization.setActive(true)
        val sink = AudioSpectrumSink(visualization)
        // Configures the sink for 44.1 kHz, one channel and 16-bit PCM before any buffer is
        // handled.
        sink.flush(rate, 1, C.ENCODING_PCM_16BIT)
        val motion = VisualizerMotion()
        val effects = setOf(VisualizerEffect.PARTICLES, VisualizerEffect.SHOCKWAVES)
        // Each tick hands over one 1/30 s buffer (1470 frames) and moves SystemClock forward by 33
        // ms, the time that advance receives.
        val tick = 1f / 30f
        var time = 0f
        fun play(seconds: Float, sample: (Float) -> Float) {
            repeat((seconds / tick).toInt()) {
                sink.handleBuffer(pcm(time, tick, sample))
                time += tick
                ShadowSystemClock.advanceBy(Duration.ofMillis(33))
                motion.advance(
                    VisualizerStyle.BARS, VisualizerStyle.BARS, effects, visualization.frame.value,
                    null, true, SystemClock.elapsedRealtime(), tick,
                )
            }
        }
        // Silence alone must spawn no pulses.
        play(0.5f) { 0f }
        assertTrue(motion.particleFrame.pulses.isEmpty())
        // One held kick of 60 Hz: a single pulse, however long the bass is held.
        play(0.4f) { t -> 0.8f * sin(2f * PI.toFloat() * 60f * t) }
        assertEquals(1, motion.particleFrame.pulses.size)
        assertEquals(1, motion.particleFrame.meshPulses.size)
        assertTrue(motion.particleFrame.bassAverage > 0.3f)
        // Rings are gone after 1.4 s, the slow mesh fronts only after 4.8 s.
        play(1.6f) { 0f }
        assertTrue(motion.particleFrame.pulses.isEmpty())
        assertEquals(1, motion.particleFrame.meshPulses.size)
        // 3.4 s more makes 5 s of silence after the kick, which is past the 4.8 s the mesh fronts
        // last.
        play(3.4f) { 0f }
        assertTrue(motion.particleFrame.meshPulses.isEmpty())
    }
}
