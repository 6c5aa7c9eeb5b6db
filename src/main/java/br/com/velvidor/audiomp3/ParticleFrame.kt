package br.com.velvidor.audiomp3

/**
 * State of the background effects for one tick; advance returns the next frame. travel and
 * ambientPhase are turns wrapped to 0..1, bassAverage, kick and treble lie in 0..1. pulses are the
 * beat rings (gone at age 1.4, at most 6); meshPulses the slow mesh fronts (gone at 4.8, at most 3).
 */
class ParticleFrame(
    val travel: Float = 0f,
    val ambientPhase: Float = 0f,
    val bassAverage: Float = 0f,
    val kick: Float = 0f,
    val treble: Float = 0f,
    val pulses: List<ParticlePulse> = emptyList(),
    val meshPulses: List<ParticlePulse> = emptyList(),
) {
    /**
     * bass and high are the means of the lowest and highest bands (0..1), elapsed the tick in
     * seconds. A kick is the bass jumping clear of its running mean; only its rising edge spawns
     * a pulse, so held bass gives one pulse and the next one needs the kick to die down first.
     */
    fun advance(bass: Float, elapsed: Float, high: Float): ParticleFrame {
        val follow = (elapsed * 3f).coerceIn(0f, 1f)
        val average = bassAverage + (bass - bassAverage) * follow
        val onset = ((bass - bassAverage) * 3f).coerceIn(0f, 1f)
        val beat = if (onset >= 0.3f && kick < 0.3f) onset else null
        val nextKick = maxOf(onset, kick - elapsed * 3f).coerceIn(0f, 1f)
        val nextTreble = treble + (high - treble) * (elapsed * 6f).coerceIn(0f, 1f)
        return ParticleFrame(
            travel = (travel + elapsed * (0.04f + average * 0.10f + nextKick * 0.12f)) % 1f,
            ambientPhase = (ambientPhase + elapsed * (0.02f + average * 0.02f + nextTreble * 0.02f)) % 1f,
            bassAverage = average.coerceIn(0f, 1f),
            kick = nextKick,
            treble = nextTreble.coerceIn(0f, 1f),
            pulses = advancePulses(pulses, elapsed, 1.4f, 6, beat),
            meshPulses = advancePulses(meshPulses, elapsed, 4.8f, 3, beat),
        )
    }
}
