/*
 * Draws animated particles joined by short lines onto a Compose canvas. It keeps per-particle
 * positions, grid buckets and link counts in a caller-owned cache that is reset and reused on each
 * call. A first pass places every particle from its seeds plus a sinusoidal drift, runs the result
 * through warp, and threads it onto a per-cell linked list. A second pass compares each particle
 * only with particles in its own and adjacent cells, drawing fading lines to close ones, then
 * draws a halo and a core dot. The cache must hold 128 entries per particle array, and heads needs
 * up to 24 × 16 = 384 cells.
 */
package br.com.velvidor.audiomp3

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

fun DrawScope.drawParticleNetwork(
    frame: ParticleFrame,
    colors: List<Color>,
    opacity: Float,
    warp: (Offset) -> Offset,
    cache: ParticleNetworkCache,
) {
    // A zero-sized canvas or an empty palette draws nothing, and the early return also keeps
    // paletteColor away from an empty list.
    if (size.minDimension <= 0f || colors.isEmpty()) return
    // A canvas under 160dp gets half the particles and a larger cell relative to its size.
    val compact = size.minDimension < 160.dp.toPx()
    val count = if (compact) 64 else 128
    // For an 800 × 400 px canvas that is not compact, both terms are 80 px. The cell is also the
    // link distance, since threshold is its square.
    val cell = max(size.minDimension * if (compact) 0.36f else 0.20f, size.maxDimension * 0.10f)
    val threshold = cell * cell
    // The column index is clamped up to cols inclusive, so each row has cols + 1 slots; rows works
    // the same way.
    val cols = (size.width / cell).toInt().coerceIn(1, 15)
    val stride = cols + 1
    val rows = (size.height / cell).toInt().coerceIn(1, 23)
    val phase = frame.ambientPhase * Math.PI.toFloat() * 2f
    // Here -1 marks an empty bucket; link counts restart from zero on each call.
    val heads = cache.heads; heads.fill(-1); cache.links.fill(0)

    // Bucket every particle into a grid cell so only nearby particles are compared.
    for (index in 0 until count) {
        // A seed of 0 or 1 lands 6% or 94% across the width and 4% or 96% down the height. The
        // drift then adds up to 0.2 and 0.18 of a cell.
        val basePoint = Offset(
            size.width * (0.06f + cache.seedX[index] * 0.88f) + sin(phase + index * 1.7f) * cell * 0.20f,
            size.height * (0.04f + cache.seedY[index] * 0.92f) + cos(phase + index * 2.3f) * cell * 0.18f,
        )
        val point = warp(basePoint)
        cache.x[index] = point.x; cache.y[index] = point.y
        // Points that warp pushes off the canvas are clamped into the border cells.
        val column = (point.x / cell).toInt().coerceIn(0, cols); val row = (point.y / cell).toInt().coerceIn(0, rows)
        val gridIndex = row * stride + column
        // Prepending means each bucket lists indices from highest to lowest.
        cache.next[index] = heads[gridIndex]; heads[gridIndex] = index
    }

    for (index in 0 until count) {
        val point = Offset(cache.x[index], cache.y[index])
        val column = (point.x / cell).toInt().coerceIn(0, cols)
        val row = (point.y / cell).toInt().coerceIn(0, rows)
        // Colors are spread evenly along the palette and rotate as ambientPhase advances.
        val color = paletteColor(colors, index / count.toFloat() + frame.ambientPhase)
        // Any partner closer than one cell must sit in the same or an adjacent cell, so scanning a
        // 3 × 3 block is enough.
        for (neighborRow in max(0, row - 1)..min(rows, row + 1)) {
            for (neighborColumn in max(0, column - 1)..min(cols, column + 1)) {
                var other = heads[neighborRow * stride + neighborColumn]
                // Each particle connects to at most four neighbors.
                while (other >= 0 && cache.links[index] < 4) {
                    // Requiring other > index handles each pair only once, from its lower-indexed
                    // end.
                    if (other > index && cache.links[other] < 4) {
                        val dx = point.x - cache.x[other]; val dy = point.y - cache.y[other]
                        val distance = dx * dx + dy * dy
                        if (distance < threshold) {
                            // At half a cell apart, distance is a quarter of threshold, so the
                            // weight is 1 − 0.5 = 0.5.
                            val weight = 1f - sqrt(distance / threshold)
                            drawLine(color, point, Offset(cache.x[other], cache.y[other]), 0.7.dp.toPx(), alpha = opacity * weight * (0.42f + frame.kick * 0.24f))
                            // Both ends count the link, so the four-link cap binds on each of
                            // them.
                            cache.links[index]++; cache.links[other]++
                        }
                    }
                    other = cache.next[other]
                }
            }
        }

        // twinkle stays between 0 and 1 and pulses at three times the drift rate.
        val twinkle = 0.5f + 0.5f * sin(phase * 3f + index * 2.1f)
        val radius = (1f + twinkle * 0.6f + frame.treble * 0.8f).dp.toPx()
        // The faint halo is 2.8 times the core radius; kick brightens it and treble enlarges both
        // circles.
        drawCircle(color, radius * 2.8f, point, (0.04f + frame.kick * 0.045f) * opacity)
        drawCircle(color, radius, point, opacity * (0.45f + twinkle * 0.35f))
    }
}
