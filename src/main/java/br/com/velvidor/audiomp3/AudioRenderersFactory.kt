/*
 * Builds the player's audio sink: a DefaultAudioSink whose only processor is a MusicPcmProcessor
 * fed the service equalizer and the optional spectrum sink, wrapped in a PhotoBeatAudioSink when
 * that sink is present.
 */
package br.com.velvidor.audiomp3

import android.content.Context
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink

internal class AudioRenderersFactory(
    private val service: PlaybackService,
    private val spectrum: AudioSpectrumSink?,
) : DefaultRenderersFactory(service) {
    /**
     * Ignores the enableFloatOutput argument and always disables float output, while the
     * playback-parameters flag passes through unchanged.
     */
    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioOutputPlaybackParams: Boolean,
    ): AudioSink = DefaultAudioSink.Builder(context)
        .setEnableFloatOutput(false)
        .setEnableAudioOutputPlaybackParameters(enableAudioOutputPlaybackParams)
        .setAudioProcessors(arrayOf<AudioProcessor>(MusicPcmProcessor(service.equalizer, spectrum)))
        .build()
        .let { sink ->
            spectrum?.let {
                // The wrap happens only when spectrum is non-null; otherwise the plain sink is
                // returned.
                PhotoBeatAudioSink(
                    sink,
                    service.app.audioVisualization,
                )
            } ?: sink
        }
}
