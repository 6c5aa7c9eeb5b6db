package br.com.velvidor.audiomp3

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.unit.LayoutDirection

class VisualizerTrailCache(
    val layers: List<GraphicsLayer>
) {
    private var size = Size.Zero
    private var density = 0f
    private var direction = LayoutDirection.Ltr
    /**
     * Both arrays hold one slot per layer and keep that size.
     */
    val frames = Array<VisualizerTrailFrame?>(layers.size) { null }
    val ages = IntArray(layers.size)

    // Descarta os frames guardados quando o tamanho, a densidade ou a direção mudam.
    fun prepare(size: Size, density: Float, direction: LayoutDirection) {
        // Starts from a zero size and density, so the first call with real values always clears.
        // Ages are never reset here.
        if (
            this.size == size &&
            this.density == density &&
            this.direction == direction
        ) return
        this.size = size
        this.density = density
        this.direction = direction
        frames.fill(null)
    }
}
