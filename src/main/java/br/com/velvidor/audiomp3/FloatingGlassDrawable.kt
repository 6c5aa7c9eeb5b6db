/*
 * Paints a translucent glass-like panel from four layers: a vertical tinted gradient, a faint
 * diagonal highlight and a tiled noise texture, all clipped to one rounded path, plus a hairline
 * border. The path and both gradients are rebuilt in onBoundsChange, so draw depends on bounds
 * having been set; until then the path is empty and nothing shows. The grain bitmap is made once
 * in init from a fixed seed, so every instance gets the same pattern. The collapsed and dockRight
 * flags decide which corners are rounded, and getOutline follows the same shape so shadows match
 * the painted panel.
 */
package br.com.velvidor.audiomp3

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.Build

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.toArgb
import androidx.core.graphics.ColorUtils

import kotlin.random.Random

/**
 * density scales the border width, the inset and the expanded corner radius; nativeBlur lowers the
 * surface gradient alpha from 248 to 230.
 */
class FloatingGlassDrawable(
    private val density: Float,
    private val collapsed: Boolean,
    private val dockRight: Boolean,
    private val nativeBlur: Boolean,
    private val colors: ColorScheme,
) : Drawable() {
    private val shape = Path()
    private val surfacePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val reflectionPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Assigned in init because its shader needs the generated pixel array.
     */
    private val grainPaint: Paint
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = density
        color = colors.outlineVariant.toArgb()
    }

    init {
        val size = 48
        // A fixed seed gives the same grain in every instance and every run.
        val random = Random(41)
        val pixels = IntArray(size * size)
        repeat(pixels.size) { index ->
            // Grão deliberadamente cru e uniformemente distribuído.
            val channel = if (random.nextBoolean()) 255 else 0
            // nextInt's upper bound is exclusive, so each pixel is pure black or white with alpha
            // 3 to 13, roughly 1 to 5 percent.
            pixels[index] = Color.argb(random.nextInt(3, 14), channel, channel, channel)
        }
        grainPaint = Paint().apply {
            // REPEAT tiles the 48 by 48 texture across any size of panel.
            shader = BitmapShader(
                Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888),
                Shader.TileMode.REPEAT,
                Shader.TileMode.REPEAT
            )
        }
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        val rect = RectF(bounds)
        // Insets by half the stroke width, because the stroke is centred on the path; with density
        // 2 the 2 px border then ends exactly at the bounds.
        rect.inset(density / 2f, density / 2f)
        // Half the height turns the short sides into full semicircles, e.g. a height of 40 gives
        // radius 20.
        val radius = if (collapsed) rect.height() / 2f else 4f * density
        // Recolhido: só os cantos do lado oposto à borda de encaixe são arredondados.
        val radii = if (!collapsed) {
            FloatArray(8) { radius }
        } else if (dockRight) {
            // The radii come in x,y pairs for the top-left, top-right, bottom-right and
            // bottom-left corners, so docking right rounds only the two left corners.
            floatArrayOf(radius, radius, 0f, 0f, 0f, 0f, radius, radius)
        } else {
            floatArrayOf(0f, 0f, radius, radius, radius, radius, 0f, 0f)
        }
        shape.reset()
        shape.addRoundRect(rect, radii, Path.Direction.CW)
        surfacePaint.shader = LinearGradient(
            0f, rect.top, 0f, rect.bottom.coerceAtLeast(rect.top + 1f),
            intArrayOf(
                ColorUtils.setAlphaComponent(colors.primaryContainer.toArgb(), if (nativeBlur) 230 else 248),
                ColorUtils.setAlphaComponent(colors.surface.toArgb(), if (nativeBlur) 230 else 248),
                ColorUtils.setAlphaComponent(colors.secondaryContainer.toArgb(), if (nativeBlur) 230 else 248),
            ),
            floatArrayOf(0f, .5f, 1f),
            Shader.TileMode.CLAMP
        )
        // Diagonal from top-left to bottom-right: a white sheen fades out by 58 percent, then a
        // faint primary tint builds toward the far corner.
        reflectionPaint.shader = LinearGradient(
            rect.left, rect.top, rect.right.coerceAtLeast(rect.left + 1f), rect.bottom,
            intArrayOf(
                Color.argb(24, 255, 255, 255),
                Color.argb(6, 255, 255, 255),
                Color.TRANSPARENT,
                ColorUtils.setAlphaComponent(colors.primary.toArgb(), 12)
            ),
            floatArrayOf(0f, .25f, .58f, 1f),
            Shader.TileMode.CLAMP
        )
    }

    /**
     * The three fills are clipped to the shape; the border is drawn after restore so the clip does
     * not cut off the outer half of its stroke.
     */
    override fun draw(canvas: Canvas) {
        val save = canvas.save()
        canvas.clipPath(shape)
        canvas.drawPaint(surfacePaint)
        canvas.drawPaint(reflectionPaint)
        canvas.drawPaint(grainPaint)
        canvas.restoreToCount(save)
        canvas.drawPath(shape, borderPaint)
    }

    override fun setAlpha(alpha: Int) {
        // Paint alpha modulates the shader output, so all four layers fade together.
        surfacePaint.alpha = alpha
        reflectionPaint.alpha = alpha
        grainPaint.alpha = alpha
        borderPaint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        // Only the surface layer receives the filter; the reflection, grain and border keep their
        // colours.
        surfacePaint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /**
     * Expanded uses the raw bounds with the same 4·density radius. Collapsed needs the path,
     * because only some corners are rounded; setPath exists from API 30, and older releases accept
     * only a convex path.
     */
    override fun getOutline(outline: Outline) {
        if (!collapsed) {
            outline.setRoundRect(bounds, 4f * density)
        } else if (Build.VERSION.SDK_INT >= 30) {
            outline.setPath(shape)
        } else {
            @Suppress("DEPRECATION")
            outline.setConvexPath(shape)
        }
        outline.alpha = 1f
    }
}
