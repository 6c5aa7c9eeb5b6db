/*
 * Draws an animated visualizer as a live wallpaper, using the app's audio spectrum, beat and
 * visual settings. Lifecycle callbacks set two flags, visible and surfaceReady. updateVisibility
 * uses them to start or stop a settings observer. Each settings change runs refresh, which
 * recomputes style, colors, photo and effects and turns the spectrum and beat feeds on or off.
 * drawFrame advances the motion state, draws one page onto the locked surface canvas, and
 * schedules the next frame about 33 ms later while motion still asks for one. All engine state is
 * read and written on the main thread.
 */
package br.com.velvidor.audiomp3

import android.app.ActivityManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.service.wallpaper.WallpaperService
import android.view.Surface
import android.view.SurfaceHolder
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.VectorPath
import androidx.compose.ui.graphics.vector.toPath
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class VisualizerWallpaperService : WallpaperService() {
    override fun onCreateEngine(): Engine = VisualEngine()

    /**
     * The coroutine scope runs on Dispatchers.Main.immediate and the handler on the main looper,
     * so callbacks, refresh and drawFrame never run concurrently.
     */
    private inner class VisualEngine : Engine() {
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        private val handler = Handler(Looper.getMainLooper())
        // A single reused Runnable lets removeCallbacks(tick) cancel any pending frame, so at most
        // one frame is queued at a time.
        private val tick = Runnable { drawFrame() }
        // Reused for every frame instead of allocating a new draw scope per frame.
        private val drawing = CanvasDrawScope()
        private val motion = VisualizerMotion()
        private val backgroundCache = VisualizerBackgroundCache()
        private val styleCache = CreativeStyleCache()
        // Converted on first use, when the centre icon is first drawn, and reused afterwards.
        private val musicPath: Path by lazy { (PlayXIcons.Music.root[0] as VectorPath).pathData.toPath() }
        // Evaluated once, when the engine is created.
        private val limitedDevice = getSystemService(ActivityManager::class.java)?.isLowRamDevice == true

        private var visible = false
        private var surfaceReady = false
        private var style = VisualizerStyle.BARS
        private var mode = VisualizerPhotoMode.WATER
        private var effects = emptySet<VisualizerEffect>()
        private var scheme = audioColorScheme(dark = app.repository.darkTheme(), palette = null)
        private var colors = VisualizerPalette.THEME.resolve(scheme.primary)
        private var photo: ImageBitmap? = null
        private var pulseEnabled = false
        private var photoJob: Job? = null
        // Stays null until the background build in refresh finishes; until then the photo is drawn
        // with a null refraction.
        var refraction: PhotoRippleRefraction? = null
        private var observing: Job? = null
        // Zero means there is no previous frame, so drawFrame uses a default step of 1/30 s.
        private var lastFrame = 0L
        // Stored negated; drawFrame clamps it to the extra width of the surface before
        // translating.
        private var horizontalOffset = 0

        val app get() = application as AudioApplication
        val visual get() = app.visualSettings

        override fun onVisibilityChanged(isVisible: Boolean) {
            visible = isVisible
            updateVisibility()
        }

        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)
            surfaceReady = true
            updateVisibility()
        }

        // A redraw request before the first onSurfaceChanged is ignored.
        override fun onSurfaceRedrawNeeded(holder: SurfaceHolder) {
            super.onSurfaceRedrawNeeded(holder)
            if (surfaceReady) drawFrame()
        }

        override fun onOffsetsChanged(
            xOffset: Float,
            yOffset: Float,
            xOffsetStep: Float,
            yOffsetStep: Float,
            xPixelOffset: Int,
            yPixelOffset: Int,
        ) {
            // A scroll redraws only while a frame could actually be shown.
            horizontalOffset = -xPixelOffset
            if (visible && surfaceReady) requestFrame()
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            // Cleared before super so that pending frames and feeds are stopped while the surface
            // still exists.
            surfaceReady = false
            updateVisibility()
            super.onSurfaceDestroyed(holder)
        }

        override fun onDestroy() {
            // Forcing visible off runs the teardown branch, which releases the spectrum and beat
            // registrations before the scope is cancelled.
            visible = false
            updateVisibility()
            scope.cancel()
            super.onDestroy()
        }

        // Runs only while both visible and surfaceReady are true. The observing null check keeps
        // repeated calls from starting a second observer. Any other case tears everything down: it
        // cancels the observer and the pending frame, unregisters this engine from both feeds,
        // drops the photo and refraction, and resets lastFrame so the next first frame uses the
        // default step.
        private fun updateVisibility() {
            if (visible && surfaceReady) {
                if (observing == null) {
                    observing = scope.launch {
                        // The combined value is ignored. Once every flow has produced a value,
                        // each change calls refresh, which reads current values itself. The
                        // downloads flow is reduced to one boolean with distinctUntilChanged, so
                        // refresh runs only when that state flips.
                        combine(
                            listOf(
                                visual.visualizerStyle,
                                visual.visualizerPalette,
                                visual.visualizerEffects,
                                visual.applyPaletteToTheme,
                                visual.visualizerPhoto,
                                visual.visualizerPhotoMode,
                                visual.photoPulseEnabled,
                                app.playbackActive,
                                app.repository.darkThemeState,
                                app.repository.items.map { items -> items.any { it.active } }.distinctUntilChanged(),
                            )
                        ) { Unit }.collect { refresh() }
                    }
                }
                // Requested even when the observer is already running, so becoming visible again
                // redraws immediately.
                requestFrame()
            } else {
                observing?.cancel()
                observing = null
                handler.removeCallbacks(tick)
                app.audioVisualization.setSpectrumActive(this, value = false)
                app.audioVisualization.setPhotoBeatActive(this, active = false)
                photoJob?.cancel()
                photo = null
                refraction = null
                lastFrame = 0L
            }
        }

        fun refresh() {
            // The stored setting is used as an index into the entries of VisualizerStyle.
            style = VisualizerStyle.entries[visual.visualizerStyle.value]
            mode = visual.visualizerPhotoMode.value
            // Background effects are skipped on low-RAM devices and while downloads are active.
            effects = if (limitedDevice || app.repository.items.value.any { it.active }) {
                emptySet()
            } else {
                visual.visualizerEffects.value
            }
            val palette = visual.visualizerPalette.value
            scheme = audioColorScheme(
                dark = app.repository.darkTheme(),
                palette = palette.themeColors.takeIf { visual.applyPaletteToTheme.value },
            )
            // Colors are resolved against the scheme's primary, then adjusted for the current
            // background.
            colors = visualizerColorsForBackground(palette.resolve(scheme.primary), scheme.background)
            val nextPhoto = if (style == VisualizerStyle.PHOTO_RIPPLES) {
                visual.visualizerPhoto.value.bitmap
            } else {
                null
            }
            val nextPulse = nextPhoto != null && visual.photoPulseEnabled.value
            // Compared by reference, so a new bitmap instance rebuilds the refraction even if its
            // pixels are unchanged. An unchanged photo keeps the existing refraction.
            if (photo !== nextPhoto || pulseEnabled != nextPulse) {
                photoJob?.cancel()
                photo = nextPhoto
                pulseEnabled = nextPulse
                refraction = null
                // A refraction is built only when pulse is on. With pulse off, the photo is drawn
                // with a null refraction.
                if (nextPhoto != null && nextPulse) {
                    photoJob = scope.launch {
                        // The build runs off the main thread. Because withContext checks
                        // cancellation when it returns, a job cancelled by a later refresh never
                        // assigns a stale refraction.
                        refraction = withContext(Dispatchers.Default) {
                            PhotoRippleRefraction(nextPhoto)
                        }
                        requestFrame()
                    }
                }
            }
            val playing = app.playbackActive.value
            app.audioVisualization.setSpectrumActive(this, playing)
            // The beat feed is requested only while playback is active and pulse is enabled.
            app.audioVisualization.setPhotoBeatActive(this, playing && pulseEnabled)
            requestFrame()
        }

        private fun requestFrame(delayMs: Long = 0L) {
            // Removing the pending tick first means a request replaces any earlier delay instead
            // of adding a second frame.
            handler.removeCallbacks(tick)
            if (visible && surfaceReady) handler.postDelayed(tick, delayMs)
        }

        private fun drawFrame() {
            if (!surfaceReady || !surfaceHolder.surface.isValid) return
            val now = SystemClock.elapsedRealtime()
            // Example: a 50 ms gap gives 0.05 s, a 300 ms pause is capped at 0.1 s, and a negative
            // difference becomes 0.
            val dt = if (lastFrame == 0L) 1f / 30f else ((now - lastFrame) / 1_000f).coerceIn(0f, 0.1f)
            lastFrame = now
            // Photo ripples take their motion from the style of the photo mode.
            val spectrumStyle = if (style == VisualizerStyle.PHOTO_RIPPLES) mode.baseStyle else style
            // The result decides whether drawFrame schedules another frame at the end. If it is
            // false, drawing stops until refresh, a scroll, visibility or a redraw request posts a
            // new frame.
            val requestsAnotherFrame = motion.advance(
                activeStyle = style,
                motionStyle = spectrumStyle,
                activeEffects = effects,
                source = app.audioVisualization.frame.value,
                beat = if (pulseEnabled) app.audioVisualization.photoBeat.value else null,
                playing = app.playbackActive.value,
                now = now,
                elapsed = dt,
            )

            val surface = surfaceHolder
            val canvas = try {
                // Locking can fail while the surface is being resized or is short of resources, or
                // give null while the surface cannot be drawn. In that case the frame is retried in
                // 100 ms instead of propagating the error.
                surface.lockHardwareCanvas() ?: run {
                    requestFrame(100L)
                    return
                }
            } catch (_: IllegalStateException) {
                requestFrame(100L)
                return
            } catch (_: Surface.OutOfResourcesException) {
                requestFrame(100L)
                return
            }
            // drawing is reused across frames; draw() sets its parameters for this frame and puts
            // the previous ones back.
            val drawCanvas = Canvas(canvas)
            try {
                val metrics = resources.displayMetrics
                // The surface can be wider than the screen; draw one screen-wide page shifted by the launcher offset.
                val logicalWidth = minOf(canvas.width, metrics.widthPixels).coerceAtLeast(1)
                val xOffset = horizontalOffset.coerceIn(0, (canvas.width - logicalWidth).coerceAtLeast(0))
                val canvasHeight = canvas.height.toFloat()

                // Filled before the translate, so the whole surface gets the background, not only
                // the page.
                canvas.drawColor(scheme.background.toArgb())
                canvas.translate(xOffset.toFloat(), 0f)
                // Paired with the restore after draw(), which undoes the page translation before
                // the canvas is posted.
                drawCanvas.save()
                drawing.draw(
                    Density(metrics.density),
                    LayoutDirection.Ltr,
                    drawCanvas,
                    Size(logicalWidth.toFloat(), canvasHeight),
                ) {
                    // Example: at density 3 with a 400 px shorter side, 36 px against 24 px gives
                    // 24 px of padding.
                    val padding = minOf(12.dp.toPx(), size.minDimension * 0.06f)
                    if (effects.isNotEmpty()) {
                        // Drawn before the inset, so background effects cover the full page. Their
                        // radius is 32% of the padded shorter side.
                        drawVisualizerBackground(
                            effects,
                            motion.particleFrame,
                            colors,
                            ((size.minDimension - padding * 2f) * 0.32f),
                            backgroundCache,
                        )
                    }
                    // Shrinks the drawing area on all sides. The matching negative inset after the
                    // block must stay, because the reused draw scope would otherwise carry the
                    // inset into later drawing.
                    drawContext.transform.inset(padding, padding, padding, padding)
                // Measured after the inset, so the glow fits inside the padding.
                val visualizerRadius = size.minDimension * 0.5f
                if (visualizerRadius > 0f) {
                    drawCircle(
                        brush = Brush.radialGradient(
                            listOf(scheme.primary.copy(alpha = 0.12f), Color.Transparent),
                            center = center,
                            radius = visualizerRadius,
                        ),
                        radius = visualizerRadius,
                    )
                    if (effects.contains(VisualizerEffect.TRAIL)) {
                        // Index 0 is the oldest trail and has the largest age. With three trails,
                        // ages 3, 2 and 1 get alpha 17, 25 and 51 (integer division) and scales
                        // 1.054, 1.036 and 1.018, so older trails are fainter and larger.
                        motion.trails.forEachIndexed { index, frame ->
                            val age = motion.trails.size - index
                            val layer = canvas.saveLayerAlpha(
                                0f,
                                0f,
                                size.width,
                                size.height,
                                51 / age,
                            )
                            try {
                                withTransform({
                                    scale(1f + age * 0.018f, 1f + age * 0.018f, pivot = center)
                                }) {
                                    drawVisualizerStyle(
                                        style,
                                        frame.audio,
                                        colors,
                                        scheme.primary,
                                        frame.phase,
                                        frame.innerPhase,
                                        styleCache,
                                        hasCenterPhoto = photo != null,
                                        photoMode = mode,
                                    )
                                }
                            } finally {
                                // Pops the layer even if drawing throws, keeping the save count
                                // balanced.
                                canvas.restoreToCount(layer)
                            }
                        }
                    }
                    // The photo is layered above the trails and below the live visualizer.
                    photo?.let { bitmap ->
                        drawWaterRipplePhoto(
                            photo = bitmap,
                            tint = scheme.primary,
                            pulse = motion.photoPulse,
                            refraction = refraction,
                        )
                    }
                    drawVisualizerStyle(
                        style,
                        motion.display,
                        colors,
                        scheme.primary,
                        motion.motionPhase,
                        motion.innerMotionPhase,
                        styleCache,
                        hasCenterPhoto = photo != null,
                        photoMode = mode,
                    )
                    // The music icon is centred for the circle styles, and for water-motion styles
                    // only when no photo fills the centre.
                    if (style == VisualizerStyle.CIRCLE || style == VisualizerStyle.CURVED_CIRCLE ||
                            (style.hasWaterMotion && photo == null)
                    ) {
                        val iconSize = 36.dp.toPx()
                        withTransform({
                            translate(
                                left = center.x - iconSize / 2f,
                                top = center.y - iconSize / 2f,
                            )
                            // Scales 24 path units up to iconSize, for example 36 dp, which is 108
                            // px at density 3, giving a scale of 4.5.
                            val scale = iconSize / 24f
                            scale(scale, scale, pivot = Offset.Zero)
                        }) {
                            drawPath(musicPath, scheme.primary.copy(alpha = 0.85f))
                        }
                    }
                    }
                    drawContext.transform.inset(-padding, -padding, -padding, -padding)
                }
                drawCanvas.restore()
            } finally {
                // Runs even if drawing throws, so a successfully locked canvas is always released
                // and posted.
                surface.unlockCanvasAndPost(canvas)
            }
            if (requestsAnotherFrame) {
                // Keeps roughly 30 frames per second by subtracting the drawing time. Example: a
                // 10 ms frame waits 23 ms, and a frame longer than 33 ms waits 1 ms.
                requestFrame((33L - (SystemClock.elapsedRealtime() - now)).coerceAtLeast(1L))
            }
        }
    }
}
