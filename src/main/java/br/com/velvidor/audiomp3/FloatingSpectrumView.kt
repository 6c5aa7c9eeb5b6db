/*
 * Draws 32 animated vertical bars from the visualization's latest band frame, easing each bar
 * toward its target with separate rise and fall rates. Attachment and the playing flag set whether
 * it tells the visualization to be active: attaching reports the current flag, detaching reports
 * false, and setPlaying forwards a change only while attached. Each onDraw schedules the next
 * frame itself while playing or while bars are still settling, so the animation stops once every
 * bar has decayed.
 */
package br.com.velvidor.audiomp3

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.os.SystemClock
import android.view.View

import kotlin.math.absoluteValue
import kotlin.math.pow

class FloatingSpectrumView(
    context: Context,
    private val visualization: AudioVisualization,
    initialPlaying: Boolean,
) : View(context) {
    private val density = resources.displayMetrics.density
    /**
     * One smoothed height per bar, kept within 0 to 1 because each sample is clamped to that
     * range.
     */
    private val levels = FloatArray(32)
    private val bars = Paint(Paint.ANTI_ALIAS_FLAG)
    private val peaks = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(210, 239, 232, 255) }
    private var playing = initialPlaying
    private var lastFrame = 0L

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        setLayerType(LAYER_TYPE_HARDWARE, null)
    }

    fun setPlaying(value: Boolean) {
        if (playing == value) return
        playing = value
        if (isAttachedToWindow) visualization.setFloatingActive(value)
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        visualization.setFloatingActive(playing)
        invalidate()
    }

    override fun onDetachedFromWindow() {
        visualization.setFloatingActive(false)
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        // The horizontal gradient spans the current width and is rebuilt on every resize; the
        // width is floored at 1 so a zero-width view still gets distinct endpoints.
        bars.shader = LinearGradient(
            0f,
            0f,
            width.toFloat().coerceAtLeast(1f),
            0f,
            intArrayOf(Color.rgb(144, 211, 255), Color.rgb(204, 187, 255), Color.rgb(163, 139, 250)),
            null,
            Shader.TileMode.CLAMP
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!isShown) return

        val frameTime = SystemClock.elapsedRealtime()
        // The first frame assumes 1/30 s. Later gaps are clamped to 0.1 s, so after a 500 ms stall
        // the bars move as if only 100 ms had passed.
        val delta = if (lastFrame == 0L) 1f / 30f else ((frameTime - lastFrame) / 1000f).coerceIn(0f, .1f)
        lastFrame = frameTime

        val frame = visualization.frame.value
        // A frame older than 250 ms counts as stale, and the bars then fall toward zero.
        val hasFreshAudio = playing && SystemClock.elapsedRealtime() - frame.timestamp < 250L
        val peakHeight = density
        val slot = width.toFloat() / levels.size
        val barWidth = (slot * .52f).coerceAtLeast(density)
        val baseline = height - density * 2f
        val maxHeight = (height.toFloat() - density * 4f).coerceAtLeast(density)
        var active = false

        for (index in levels.indices) {
            // Bands missing from a shorter frame read as 0.
            val sample = if (hasFreshAudio) frame.bands.getOrElse(index) { 0f }.coerceIn(0f, 1f) else 0f
            val attack = .6f
            val release = .18f
            // The blend is frame-rate independent: factor = 1-(1-rate)^(delta·30). At 30 fps the
            // factor equals the rate, so a rising bar closes 60 percent of its gap per frame. At
            // 60 fps, 0.4^0.5 ≈ 0.632 of the gap remains after one frame and 0.4 after two, the
            // same as one 30 fps step.
            levels[index] += (sample - levels[index]) * (1f - (1f - if (sample > levels[index]) attack else release).pow(delta * 30f))
            // The view stays active while any bar is more than 0.005 from its target.
            active = active || (levels[index] - sample).absoluteValue > 0.005f
            val left = index * slot + (slot - barWidth) / 2f
            // Bars never drop below 1.5·density, so silent bars still show a stub.
            val top = baseline - (levels[index] * maxHeight).coerceAtLeast(density * 1.5f)
            val right = left + barWidth
            canvas.drawRoundRect(left, top, right, baseline, density, density, bars)

            // The peak cap appears only once a bar passes 8 percent.
            if (levels[index] > .08f) {
                canvas.drawRoundRect(left, top, right, top + peakHeight, peakHeight / 2f, peakHeight / 2f, peaks)
            }
        }

        // Mantém o frame-clock somente enquanto há janela e reprodução/resíduo visual.
        if (isAttachedToWindow && (playing || active)) postInvalidateOnAnimation()
    }
}
