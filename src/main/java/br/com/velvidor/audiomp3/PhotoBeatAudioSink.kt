/*
 * Wraps another audio sink so that 16-bit PCM buffers are scanned for beats on their way in, and
 * each beat is shown only when playback actually reaches it. handleBuffer passes each new buffer
 * to the analyzer and queues the beats it reports with their timestamps. getCurrentPositionUs then
 * removes the beats at or before the played position and publishes the latest one to the
 * visualization. configure, flush, discontinuities and reset clear the queue and the visible beat,
 * so stale timestamps never outlive a change of format or position.
 */
package br.com.velvidor.audiomp3

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.ForwardingAudioSink
import java.nio.ByteBuffer

@OptIn(UnstableApi::class)
class PhotoBeatAudioSink(
    sink: AudioSink,
    private val visualization: AudioVisualization,
) : ForwardingAudioSink(sink) {
    private data class QueuedBeat(
        val positionUs: Long,
        val strength: Float,
    )

    /**
     * getCurrentPositionUs only removes from the front while timestamps are at or before the
     * position, so beats must be queued in ascending time order.
     */
    private val queuedBeats = ArrayDeque<QueuedBeat>()
    private var analyzer: PcmBeatAnalyzer? = null
    /**
     * Holds the buffer already analyzed but not yet accepted by the wrapped sink; handleBuffer
     * compares it by identity to spot a retry.
     */
    private var currentInput: ByteBuffer? = null
    private var analyzing = false

    override fun configure(audioSinkConfig: AudioSink.AudioSinkConfig) {
        super.configure(audioSinkConfig)
        val format: Format = audioSinkConfig.format
        currentInput = null
        resetBeatTracking()
        // Beats are only detected in raw 16-bit PCM with a positive rate and channel count; any
        // other format leaves the analyzer null, and buffers pass through unscanned.
        analyzer = if (
            format.sampleMimeType == MimeTypes.AUDIO_RAW &&
            format.pcmEncoding == C.ENCODING_PCM_16BIT &&
            format.sampleRate > 0 &&
            format.channelCount > 0
        ) {
            PcmBeatAnalyzer(format.sampleRate, format.channelCount)
        } else {
            null
        }
    }

    override fun handleBuffer(
        buffer: ByteBuffer,
        presentationTimeUs: Long,
        encodedAccessUnitCount: Int,
    ): Boolean {
        val analyze = visualization.photoBeatActive
        // Clears state once when beat mode is switched off mid-stream; the analyzing flag stops
        // this from repeating on every later buffer.
        if (!analyze && analyzing) {
            resetBeatTracking()
        }
        // A buffer may be handed in again until the sink has consumed it; analyze it only once.
        if (buffer !== currentInput) {
            currentInput = buffer
            if (analyze && presentationTimeUs != C.TIME_UNSET) {
                analyzer?.let { beatAnalyzer ->
                    analyzing = true
                    beatAnalyzer.analyze(buffer, presentationTimeUs) { positionUs, strength ->
                        // Keep at most 32 pending beats, dropping the oldest.
                        if (queuedBeats.size == 32) {
                            queuedBeats.removeFirst()
                        }
                        queuedBeats.addLast(QueuedBeat(positionUs, strength))
                    }
                }
            }
        }
        val handled = super.handleBuffer(buffer, presentationTimeUs, encodedAccessUnitCount)
        // Clearing only on acceptance means a rejected buffer that is handed back is recognized
        // and not analyzed twice.
        if (handled) {
            currentInput = null
        }
        return handled
    }

    override fun getCurrentPositionUs(sourceEnded: Boolean): Long {
        val positionUs = super.getCurrentPositionUs(sourceEnded)
        if (visualization.photoBeatActive && positionUs != Long.MIN_VALUE) {
            // Drop all beats already played and publish the latest one if it is still recent.
            var latestPastBeat: QueuedBeat? = null
            // With position 1_000_000 and queued beats at 900_000, 980_000 and 1_200_000, the
            // first two are removed and 980_000 is kept as the latest. Its age is 20_000 <
            // 150_000, so it is published, while 1_200_000 waits.
            while (queuedBeats.firstOrNull()?.positionUs?.let { it <= positionUs } == true) {
                latestPastBeat = queuedBeats.removeFirst()
            }
            latestPastBeat
                ?.takeIf { beat -> positionUs - beat.positionUs < 150_000L }
                ?.let { beat -> visualization.publishPhotoBeat(beat.strength) }
        }
        return positionUs
    }

    override fun handleDiscontinuity() {
        resetBeatTracking()
        super.handleDiscontinuity()
    }

    override fun flush() {
        resetBeatTracking()
        currentInput = null
        super.flush()
    }

    /**
     * The analyzer is dropped here, and handleBuffer skips analysis until the next configure
     * creates one.
     */
    override fun reset() {
        resetBeatTracking()
        currentInput = null
        analyzer = null
        super.reset()
    }

    private fun resetBeatTracking() {
        analyzing = false
        analyzer?.reset()
        queuedBeats.clear()
        visualization.clearPhotoBeat()
    }
}
