/*
 * Builds and caches the gradient brushes for a round, layered drawing around one centre point:
 * rim, surround, cone, cap, reflection, accent, shadow and halo. prepare must run before any brush
 * is read, because every brush is lateinit and set only there. It rebuilds all eight only when the
 * centre, outer radius or palette differs from the previous call. Most stops mix a near-black
 * steel tone with three colours taken from the palette through paletteColor at 0, 1/3 and 2/3.
 */
package br.com.velvidor.audiomp3

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import kotlin.math.cos
import kotlin.math.sin

class SpeakerStyleCache {
    /**
     * The -1 sentinel makes the first prepare with a non-negative radius miss the cache.
     */
    private var radius = -1f
    private var center = Offset.Unspecified
    private var palette: List<Color> = emptyList()

    lateinit var rim: Brush
        private set

    lateinit var surround: Brush
        private set

    lateinit var cone: Brush
        private set

    lateinit var cap: Brush
        private set

    lateinit var reflection: Brush
        private set

    lateinit var accent: Brush
        private set

    lateinit var shadow: Brush
        private set

    lateinit var halo: Brush
        private set

    // Unit-circle directions of the eight bolts, turned by half a step.
    val boltX = FloatArray(8) { index ->
        cos(index / 8f * 6.2831855f + 0.3926991f)
    }

    /**
     * Pairs with boltX. 6.2831855 is 2π and 0.3926991 is π/8, so bolt 0 sits at 22.5° and each
     * next bolt is 45° further on.
     */
    val boltY = FloatArray(8) { index ->
        sin(index / 8f * 6.2831855f + 0.3926991f)
    }

    fun prepare(center: Offset, outerRadius: Float, colors: List<Color>) {
        // The palette is compared with list equality, so a new list holding the same colours still
        // skips the rebuild.
        if (this.radius == outerRadius && this.center == center && this.palette == colors) return
        this.radius = outerRadius
        this.center = center
        this.palette = colors

        val color1 = paletteColor(colors, 0f)
        val color2 = paletteColor(colors, 1f / 3f)
        val color3 = paletteColor(colors, 2f / 3f)
        val steel = Color(0xFF090A0C)

        // The first and last stops are equal, so the sweep has no visible seam at angle zero.
        rim = Brush.sweepGradient(
            listOf(
                lerp(steel, color1, 0.50f),
                lerp(Color(0xFF74777D), color2, 0.65f),
                lerp(steel, color3, 0.55f),
                lerp(steel, color1, 0.24f),
                lerp(Color(0xFF55585E), color2, 0.60f),
                lerp(steel, color3, 0.40f),
                lerp(steel, color1, 0.50f)
            ),
            center = center
        )

        // The centre is nudged up and to the left. With outerRadius 100, it moves by (-1.2, -1.8)
        // and the radius is 85.
        surround = Brush.radialGradient(
            0.00f to steel,
            0.72f to lerp(steel, color1, 0.18f),
            0.80f to lerp(steel, color2, 0.38f),
            0.88f to lerp(Color(0xFF414348), color3, 0.48f),
            0.95f to lerp(steel, color1, 0.28f),
            1.00f to steel,
            center = center - Offset(outerRadius * 0.012f, outerRadius * 0.018f),
            radius = outerRadius * 0.85f
        )

        // The gradient spans 68% of the outer radius, so it ends inside the surround.
        cone = Brush.radialGradient(
            0.00f to lerp(steel, color1, 0.20f),
            0.31f to lerp(steel, color1, 0.32f),
            0.47f to lerp(Color(0xFF25272B), color3, 0.60f),
            0.72f to lerp(Color(0xFF3C3E42), color2, 0.70f),
            0.92f to lerp(Color(0xFF494B4E), color1, 0.62f),
            1.00f to lerp(steel, color3, 0.30f),
            center = center,
            radius = outerRadius * 0.68f
        )

        cap = Brush.radialGradient(
            colors = listOf(
                lerp(Color.White, color2, 0.55f),
                lerp(Color(0xFF383A3F), color1, 0.70f),
                lerp(steel, color3, 0.50f),
                lerp(steel, color1, 0.20f)
            ),
            center = center - Offset(outerRadius * 0.075f, outerRadius * 0.09f),
            radius = outerRadius * 0.39f
        )

        reflection = Brush.sweepGradient(
            listOf(
                Color.Transparent,
                Color.White.copy(alpha = 0.09f),
                Color.Transparent,
                Color.Black.copy(alpha = 0.17f),
                Color.Transparent
            ),
            center = center
        )

        // The first colour is appended to close the sweep, so colors must be non-empty here.
        accent = Brush.sweepGradient(colors + colors.first(), center = center)

        // The shadow is offset down and to the right. With outerRadius 100, the centre moves by
        // (2.5, 5.5) and the radius is 110.
        shadow = Brush.radialGradient(
            0.00f to Color.Black.copy(alpha = 0.40f),
            0.82f to Color.Black.copy(alpha = 0.30f),
            1.00f to Color.Transparent,
            center = center + Offset(outerRadius * 0.025f, outerRadius * 0.055f),
            radius = outerRadius * 1.10f
        )

        // The halo is transparent at both ends and coloured only between 76% and 100% of 1.13 ×
        // outerRadius, which makes a thin ring.
        halo = Brush.radialGradient(
            0.00f to Color.Transparent,
            0.76f to color1.copy(alpha = 0.02f),
            0.86f to color2.copy(alpha = 0.24f),
            0.92f to color3.copy(alpha = 0.16f),
            1.00f to Color.Transparent,
            center = center,
            radius = outerRadius * 1.13f
        )
    }
}
