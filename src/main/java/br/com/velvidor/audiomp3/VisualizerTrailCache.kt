/*
 * Draws a fading trail of earlier visualizer frames. Each frame is recorded into one of a fixed
 * set of GraphicsLayers and replayed on every draw. The cache ties each slot to the frame (matched
 * by identity) and the age last recorded there. prepare must run first, because a change of size,
 * density or layout direction makes every recording stale.
 */
package br.com.velvidor.audiomp3

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.toIntSize

internal class VisualizerTrailCache(
    val layers: List<GraphicsLayer>
) {
    private var size = Size.Zero
    private var density = 0f
    private var direction = LayoutDirection.Ltr
    val frames = Array<VisualizerTrailFrame?>(layers.size) { null }
    val ages = IntArray(layers.size)

    // Descarta os frames guardados quando o tamanho, a densidade ou a direção mudam.
    fun prepare(size: Size, density: Float, direction: LayoutDirection) {
        if (
            this.size == size &&
            this.density == density &&
            this.direction == direction
        ) return
        this.size = size
        this.density = density
        this.direction = direction
        // Nulled slots fail the identity check below, so each one is recorded again.
        frames.fill(null)
    }
}

internal fun DrawScope.drawVisualizerTrails(
    trails: List<VisualizerTrailFrame>,
    cache: VisualizerTrailCache,
    drawFrame: DrawScope.(VisualizerTrailFrame) -> Unit,
) {
    cache.prepare(size, density, layoutDirection)
    // Earlier entries get larger ages: with four frames, index 0 has age 4 and the last has age 1.
    // A frame that finds no free slot is skipped.
    trails.forEachIndexed { index, frame ->
        val age = trails.size - index
        // Reuse the frame's own slot, otherwise take a slot whose frame is no longer in the trail.
        val slot = cache.frames.indexOfFirst { it === frame }.takeIf { it >= 0 }
            ?: cache.frames.indexOfFirst { previous -> trails.none { it === previous } }.takeIf { it >= 0 }
            ?: return@forEachIndexed
        // The age is baked into the recorded scale, so a changed age forces a new recording.
        if (cache.frames[slot] !== frame || cache.ages[slot] != age) {
            val layer = cache.layers[slot]
            layer.record(Density(density, fontScale), layoutDirection, size.toIntSize()) {
                scale(
                    scaleX = 1f + age * .018f,
                    scaleY = 1f + age * .018f,
                    pivot = center,
                ) {
                    drawFrame(frame)
                }
            }
            cache.frames[slot] = frame
            cache.ages[slot] = age
        }
        // Scale grows by 1.8 percent per age and alpha is 0.20 divided by age, so a frame of age 4
        // draws at scale 1.072 and alpha 0.05.
        cache.layers[slot].alpha = .20f / age
        clipRect { drawLayer(cache.layers[slot]) }
    }
}
