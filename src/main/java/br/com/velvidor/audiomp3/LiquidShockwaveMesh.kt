/*
 * Draws every mesh point as a circle, moving it along its direction and brightening it where
 * expanding pulse fronts pass. Mesh geometry is reused per size, density and colors. Each pulse's
 * front position and strength are computed once into arrays kept in the cache, then summed per
 * point through interpolated lookup tables.
 */
package br.com.velvidor.audiomp3

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

fun DrawScope.drawLiquidShockwaveMesh(
    frame: ParticleFrame,
    colors: List<Color>,
    opacity: Float,
    warp: (Offset) -> Offset,
    cache: VisualizerBackgroundCache,
) {
    // Nothing is drawn for a zero-sized area or an empty palette.
    if (size.minDimension <= 0f || colors.isEmpty()) return
    val key = LiquidMeshKey(size.width, size.height, density, colors)
    val mesh = LiquidMeshResources.geometry.getOrPut(key) { LiquidMesh(key) }
    val pulses = frame.meshPulses
    // The arrays grow only when too short and may stay longer than the pulse list, so the loops
    // stop at pulseCount.
    if (cache.meshFronts.size < pulses.size) {
        cache.meshFronts = FloatArray(pulses.size)
        cache.meshStrengths = FloatArray(pulses.size)
    }
    val fronts = cache.meshFronts
    val strengths = cache.meshStrengths
    val pulseCount = pulses.size
    for (pi in 0 until pulseCount) {
        // The front travels from 0 at age 0 to reach + bandwidth at age 4.8, and strength fades
        // over the last 0.9 of age, e.g. age 4.35 gives a factor of 0.5.
        fronts[pi] = pulses[pi].age / 4.8f * (mesh.reach + mesh.bandwidth)
        strengths[pi] = pulses[pi].strength *
            ((4.8f - pulses[pi].age) / 0.9f).coerceIn(0f, 1f)
    }
    val maxDisplacement = mesh.spacing * 0.65f
    val count = mesh.x.size
    for (i in 0 until count) {
        if (mesh.edgeOpacity[i] <= 0.01f) continue
        var displacement = 0f
        var light = 0f
        for (pi in 0 until pulseCount) {
            val p = (mesh.distance[i] - fronts[pi]) / mesh.bandwidth
            // Map the band offset (-1..1) onto the lookup tables and interpolate linearly.
            val position = (p + 1f) * 64f
            // Points outside the band are skipped, which also keeps index a + 1 at most 128.
            if (position <= 0f || position >= 128f) continue
            val a = position.toInt()
            val frac = position - a
            displacement += (LiquidMeshResources.displacement[a] * (1f - frac) +
                LiquidMeshResources.displacement[a + 1] * frac) * strengths[pi]
            light += (LiquidMeshResources.light[a] * (1f - frac) +
                LiquidMeshResources.light[a + 1] * frac) * strengths[pi]
        }
        // Clamping caps a point's shift at 0.65 mesh spacings however many pulses overlap.
        val move = displacement.coerceIn(-1f, 1f) * maxDisplacement
        val world = Offset(
            x = mesh.x[i] + mesh.directionX[i] * move,
            y = mesh.y[i] + mesh.directionY[i] * move,
        )
        // A base of 0.10 keeps unlit points faintly visible.
        val lit = (0.10f + light.coerceIn(0f, 1f) * 0.95f) * opacity * mesh.edgeOpacity[i]
        drawCircle(
            color = mesh.tints[i].copy(alpha = lit.coerceIn(0f, 1f)),
            radius = mesh.pointRadius[i],
            center = warp(world),
        )
    }
}
