/*
 * Turns incoming audio frames into the smoothed, time-based state a visualizer draws. The caller
 * invokes advance once per tick with the elapsed seconds. Each call eases the display toward the
 * live bands and wave, fades the last frame out after playback stops, moves particles and rotation
 * phases by band averages, and records trail snapshots. Every result is Compose state with a
 * private setter, so drawing code that reads it recomposes when advance writes it. The returned
 * Boolean tells the caller whether another tick is still needed.
 */
package br.com.velvidor.audiomp3

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class VisualizerMotion {
    private val silentFrame = AudioVisualizationFrame()
    var display by mutableStateOf(silentFrame)
        private set
    var motionPhase by mutableFloatStateOf(0f)
        private set
    var innerMotionPhase by mutableFloatStateOf(0f)
        private set
    var particleFrame by mutableStateOf(ParticleFrame())
        private set
    var photoPulse by mutableStateOf<ParticlePulse?>(null)
        private set
    var trails by mutableStateOf<List<VisualizerTrailFrame>>(emptyList())
        private set

    /**
     * Copy of display taken on the first stopped tick; during the fade this copy is scaled down,
     * not the live source.
     */
    private var stoppingFrame = silentFrame
    /**
     * Seconds since playback stopped. Zero also marks that the next stopped tick must capture
     * stoppingFrame.
     */
    private var stoppingElapsed = 0f
    private var trailElapsed = 0f
    private var previousEffects: Set<VisualizerEffect> = emptySet()
    private val trailInterval = 0.09f
    private val maxVisibleTrails = 2
    private val stopDuration = 0.30f
    private val photoPulseDuration = PHOTO_RIPPLE_DURATION

    fun advance(
        activeStyle: VisualizerStyle,
        motionStyle: VisualizerStyle,
        activeEffects: Set<VisualizerEffect>,
        source: AudioVisualizationFrame,
        beat: PhotoBeat?,
        playing: Boolean,
        now: Long,
        elapsed: Float,
    ): Boolean {
        val liquidStyle = motionStyle.hasWaterMotion
        // Turning the trail effect off drops stored snapshots at once instead of letting them age
        // out.
        if (VisualizerEffect.TRAIL !in activeEffects && trails.isNotEmpty()) {
            trails = emptyList()
            trailElapsed = 0f
        }
        // Particles reset only when the effect set changes from some effects to none, not on every
        // tick with none active.
        if (activeEffects.isEmpty() && previousEffects.isNotEmpty()) {
            particleFrame = ParticleFrame()
        }
        previousEffects = activeEffects
        if (playing) {
            stoppingElapsed = 0f
        } else {
            if (stoppingElapsed == 0f) stoppingFrame = display
            stoppingElapsed += elapsed
        }
        // Smoothstep fade-out applied to the last frame once playback stops
        val stopProgress = (stoppingElapsed / stopDuration).coerceIn(0f, 1f)
        // At 0.15 s stopped, progress is 0.5 and the envelope is 1 − 0.25 × 2 = 0.5; it reaches 0
        // at 0.30 s.
        val stopEnvelope = 1f - (stopProgress * stopProgress * (3f - 2f * stopProgress))
        // Beat age is in seconds. With no beat it is −1, which the >= 0 check below rejects.
        val beatAge = beat?.let { (now - it.timestamp) / 1000f } ?: -1f
        photoPulse = if (
            playing &&
            activeStyle == VisualizerStyle.PHOTO_RIPPLES &&
            beat != null &&
            beatAge >= 0f && beatAge < photoPulseDuration
        ) {
            ParticlePulse(beatAge, beat.strength)
        } else {
            null
        }
        // Source frames older than 250 ms count as silence, so bands ease down instead of holding
        // stale values.
        val freshFrame = playing && now - source.timestamp < 250L

        val previousDisplay = display
        val attack = when {
            liquidStyle -> 0.22f
            activeStyle == VisualizerStyle.CURVED_CIRCLE -> 0.75f
            else -> 0.55f
        }
        val release = when {
            liquidStyle -> 0.12f
            activeStyle == VisualizerStyle.CURVED_CIRCLE -> 0.30f
            else -> 0.18f
        }
        // Frame-rate independent smoothing factors, tuned for 30 fps
        val riseAlpha = 1f - Math.pow((1f - attack).toDouble(), (elapsed * 30f).toDouble()).toFloat()
        val fallAlpha = 1f - Math.pow((1f - release).toDouble(), (elapsed * 30f).toDouble()).toFloat()
        val waveAlpha = 1f - Math.pow(
            (1f - if (liquidStyle) 0.18f else 0.65f).toDouble(),
            (elapsed * 30f).toDouble(),
        ).toFloat()

        // This is an identity check: stopping while display already holds the silent frame skips
        // the fade entirely.
        display = if (!playing && (stopEnvelope == 0f || stoppingFrame === silentFrame)) {
            silentFrame
        } else {
            // Both previousDisplay and source must hold at least 32 bands and 96 wave values.
            val bands = FloatArray(32) { index ->
                val previous = previousDisplay.bands[index]
                val live = if (freshFrame) source.bands[index] else 0f
                // Attack is larger than release for every style, so peaks jump up quickly and
                // decay more slowly.
                val alpha = if (live > previous) riseAlpha else fallAlpha
                if (playing) {
                    previous + (live - previous) * alpha
                } else {
                    stoppingFrame.bands[index] * stopEnvelope
                }
            }
            val wave = FloatArray(96) { index ->
                val previous = previousDisplay.wave[index]
                val live = if (freshFrame) source.wave[index] else 0f
                if (playing) {
                    previous + (live - previous) * waveAlpha
                } else {
                    stoppingFrame.wave[index] * stopEnvelope
                }
            }
            AudioVisualizationFrame(bands, wave)
        }
        if (VisualizerEffect.TRAIL in activeEffects && (playing || stopEnvelope > 0f || motionStyle.motion)) {
            trailElapsed += elapsed
            if (trailElapsed >= trailInterval) {
                // Every 0.09 s this stores the frame shown before this tick, with the current
                // phases, and keeps only the newest two.
                trails = (trails + VisualizerTrailFrame(previousDisplay, motionPhase, innerMotionPhase))
                    .takeLast(maxVisibleTrails)
                // The modulo keeps leftover time: 0.10 s accumulated leaves 0.01 s toward the next
                // snapshot.
                trailElapsed %= trailInterval
            }
        }

        if (activeEffects.isNotEmpty()) {
            val bass = if (freshFrame) {
                (0 until 8).sumOf { source.bands[it].toDouble() }.toFloat() / 8f
            } else {
                0f
            }
            val high = if (freshFrame) {
                (24 until 32).sumOf { source.bands[it].toDouble() }.toFloat() / 8f
            } else {
                0f
            }
            // Bass is the average of bands 0–7 and treble the average of bands 24–31; stale frames
            // give zero for both.
            particleFrame = particleFrame.advance(bass, elapsed, high)
        }

        if (motionStyle.motion) {
            // Speed is 0.08 plus 0.18 times the smoothed bass average, and the phase wraps at the
            // style's period.
            val pace = 0.08f + (0 until 8).sumOf { display.bands[it].toDouble() }.toFloat() / 8f * 0.18f
            motionPhase = (motionPhase + elapsed * pace) % motionStyle.motionPeriod
            if (motionStyle == VisualizerStyle.DUAL_WATER_RIPPLES) {
                // The inner ring is driven by the average of mid bands 8–23 and wraps at 1.
                val innerPace = 0.055f + (8 until 24).sumOf { display.bands[it].toDouble() }.toFloat() / 16f * 0.11f
                innerMotionPhase = (innerMotionPhase + elapsed * innerPace) % 1f
            }
        }
        // Ticking continues while playing, during the fade, or while the style rotates on its own.
        if (playing || stopProgress < 1f || motionStyle.motion) return true
        if (trails.isNotEmpty()) trails = emptyList()
        // Once idle, trails are cleared and more ticks are requested only if some non-trail effect
        // is active.
        return activeEffects.any { it != VisualizerEffect.TRAIL }
    }
}
