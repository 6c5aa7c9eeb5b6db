/*
 * Draws the audio visualizer for one library item in Compose. AudioVisualizer collects style,
 * palette, effect and photo settings from the playback view model and freezes them while animation
 * is off. While the screen is started, it hands one VisualizerMotion to runVisualizationFrames. A
 * background canvas and a foreground canvas both read that same motion object. The foreground
 * canvas paints a glow, optional trails, an optional photo and then the chosen style through
 * drawVisualizerStyle, which dispatches to the private bar, wave and circular drawers or to other
 * drawers.
 */
package br.com.velvidor.audiomp3

import android.app.ActivityManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/**
 * Composable that lays out the background effects, the artwork canvas, an optional centre icon and
 * the title. The running loop reads style and effect changes through rememberUpdatedState, while
 * changes to track, playback, lifecycle, animation or frame need relaunch the effects.
 */
@Composable
fun AudioVisualizer(
    item: LibraryItem,
    model: PlaybackViewModel,
    playing: Boolean,
    modifier: Modifier = Modifier,
    showTitle: Boolean = true,
    animationEnabled: Boolean = true,
) {
    val styleIndex by model.visualizerStyle.collectAsStateWithLifecycle()
    val selectedPalette by model.visualizerPalette.collectAsStateWithLifecycle()
    val selectedEffects by model.visualizerEffects.collectAsStateWithLifecycle()
    // Null while animation is off. Because it is the remember key below, turning animation off
    // changes the key once and snapshots the current settings. After that the null key stays
    // constant, so later setting changes are ignored until animation is enabled again.
    val liveSettings = if (animationEnabled) {
        Triple(styleIndex, selectedPalette, selectedEffects)
    } else {
        null
    }
    // Com a animação desligada, mantém os ajustes do momento em que ela parou.
    val (animatedStyleIndex, animatedPalette, animatedEffects) = remember(liveSettings) {
        liveSettings ?: Triple(styleIndex, selectedPalette, selectedEffects)
    }
    val context = LocalContext.current
    // True only when ActivityManager reports a low-RAM device; a missing service counts as false.
    val powerSaver = remember(context) {
        context.getSystemService(ActivityManager::class.java)?.isLowRamDevice == true
    }
    // Maps the repository list to whether any item is active, starting from false.
    // distinctUntilChanged stops identical booleans from causing recomposition.
    val downloadActive by remember(model) {
        (context.applicationContext as AudioApplication).repository.items
            .map { items -> items.any { it.active } }
            .distinctUntilChanged()
    }.collectAsStateWithLifecycle(false)
    // Background effects are dropped entirely on low-RAM devices or while any repository item is
    // active.
    val activeEffects = animatedEffects.takeIf { !powerSaver && !downloadActive }
        .orEmpty()
    // The stored index must be within the enum's range; otherwise entries throws.
    val style = VisualizerStyle.entries[animatedStyleIndex]
    // The photo is collected only for PHOTO_RIPPLES; every other style draws without a photo.
    val photo = if (style == VisualizerStyle.PHOTO_RIPPLES) {
        model.visualizerPhoto.collectAsStateWithLifecycle().value.bitmap
    } else {
        null
    }
    val photoPulse by model.photoPulseEnabled.collectAsStateWithLifecycle()
    // Refraction exists only with a photo, photo pulse enabled and animation on, and it gates the
    // photo beat effect below.
    val refraction = if (photo != null && photoPulse && animationEnabled) {
        photoRefraction(photo)
    } else {
        null
    }

    val photoMode by model.visualizerPhotoMode.collectAsStateWithLifecycle()
    // Uses the same freeze as the settings above: the key becomes null while animation is off, so
    // the mode captured at that moment is kept.
    val currentPhotoMode = remember(animationEnabled, if (animationEnabled) photoMode else null) { photoMode }
    // In photo mode, motion follows the photo mode's base style rather than PHOTO_RIPPLES itself.
    val resolvedStyle =
        if (style == VisualizerStyle.PHOTO_RIPPLES) currentPhotoMode.baseStyle else style
    val latestStyle = rememberUpdatedState(style)
    val latestMotionStyle = rememberUpdatedState(resolvedStyle)
    val latestEffects = rememberUpdatedState(activeEffects)

    val backgroundCache = remember { VisualizerBackgroundCache() }
    val styleCache = remember { CreativeStyleCache() }

    // Duas camadas gráficas usadas pelo cache de rastros.
    val trailA = rememberGraphicsLayer()
    val trailB = rememberGraphicsLayer()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // A new motion state per track URI, so a track change starts from fresh motion.
    val motion = remember(item.uri) { VisualizerMotion() }
    // Used only as an effect key: flipping between a moving style or non-trail effect and neither
    // relaunches the frame loop.
    val needsDrawFrame = resolvedStyle.motion || activeEffects.any { it != VisualizerEffect.TRAIL }
    val photoBeatActive = playing && refraction != null

    // holdPhotoBeat runs only while playing with refraction, and is cancelled below STARTED and
    // restarted when any key changes.
    LaunchedEffect(model, item.uri, lifecycle, photoBeatActive) {
        if (photoBeatActive) {
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                holdPhotoBeat(model)
            }
        }
    }

    // Anima o movimento só enquanto a tela estiver ao menos iniciada.
    LaunchedEffect(model, item.uri, playing, lifecycle, animationEnabled, needsDrawFrame) {
        // Since animationEnabled is a key, turning it back on relaunches this effect.
        if (!animationEnabled) return@LaunchedEffect
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // The loop reads rememberUpdatedState values. Because of this, style and effect
            // changes reach the running loop without restarting it, since they are not keys of
            // this effect.
            runVisualizationFrames(
                model,
                playing,
                motion,
                latestStyle,
                latestMotionStyle,
                latestEffects,
            )
        }
    }
    val themePrimary = MaterialTheme.colorScheme.primary
    // Theme colours are frozen the same way as the settings while animation is off.
    val primary = remember(animationEnabled, if (animationEnabled) themePrimary else null) { themePrimary }
    val themeBackground = MaterialTheme.colorScheme.background
    val background = remember(animationEnabled, if (animationEnabled) themeBackground else null) { themeBackground }
    // Cores recalculadas só quando a paleta ou as cores do tema mudam.
    val palette = remember(animatedPalette, primary, background) {
        visualizerColorsForBackground(animatedPalette.resolve(primary), background)
    }
    val centerPhoto = photo != null
    // A fresh cache over the same two layers is built whenever something that changes how trails
    // look differs, so trails are not kept across styles, palettes or tracks.
    val trailCache = remember(
        item.uri, style, palette, primary, centerPhoto, currentPhotoMode,
    ) { VisualizerTrailCache(listOf(trailA, trailB)) }

    BoxWithConstraints(modifier) {
        val landscape = maxWidth > maxHeight
        // Métricas compactas em paisagem ou quando a altura é baixa.
        val usesCompactMetrics = landscape || maxHeight < 300.dp
        // Only affects horizontal padding: centred styles get 8dp in portrait instead of 24dp.
        val centeredStyle = style == VisualizerStyle.CIRCLE ||
            style == VisualizerStyle.CURVED_CIRCLE ||
            style.hasWaterMotion ||
            style == VisualizerStyle.LIQUID_CORE ||
            style == VisualizerStyle.ORBITAL ||
            style == VisualizerStyle.FLOWER ||
            style == VisualizerStyle.PRISM ||
            style == VisualizerStyle.STAR ||
            style == VisualizerStyle.SPEAKER
        // Example: CIRCLE in portrait gets 8dp, CIRCLE in landscape gets 24dp, and a
        // viewport-filling style gets 0dp.
        val artworkPadding = when {
            style.fillsViewport -> 0.dp
            centeredStyle && !landscape -> 8.dp
            else -> 24.dp
        }
        val artworkVerticalPadding = when {
            style.fillsViewport -> 0.dp
            usesCompactMetrics -> 12.dp
            else -> 60.dp
        }

        if (activeEffects.isNotEmpty()) {
            // Efeitos de fundo atrás da arte, fora da árvore de acessibilidade.
            Canvas(
                Modifier.matchParentSize()
                    .testTag("visualizerBackgroundEffects")
                    .clearAndSetSemantics {},
            ) {
                // Radius example at density 1 for a 360x640 box with 24dp and 60dp padding:
                // min(360-48, 640-120) = 312, times 0.32 is 99.84. max with 0 keeps the radius
                // from going negative when padding exceeds the size.
                drawVisualizerBackground(
                    effects = activeEffects,
                    frame = motion.particleFrame,
                    colors = palette,
                    spectrumRadius = max(
                        min(
                            size.width - artworkPadding.toPx() * 2f,
                            size.height - artworkVerticalPadding.toPx() * 2f,
                        ),
                        0f,
                    ) * 0.32f,
                    cache = backgroundCache,
                )
            }
        }

        Box(
            modifier = Modifier.fillMaxSize().padding(artworkPadding, artworkVerticalPadding),
            contentAlignment = Alignment.Center,
        ) {
            Canvas(modifier = Modifier.fillMaxSize()
                .testTag("audioVisualizer")
                .semantics {
                    // For photo ripples, the state description also names the photo mode's base
                    // style before the palette.
                    contentDescription = "Visualizador de áudio: ${style.label}"
                    val paletteDescription = "Paleta: ${animatedPalette.label}"
                    stateDescription = if (style == VisualizerStyle.PHOTO_RIPPLES) {
                        "${currentPhotoMode.baseStyle.label}. $paletteDescription"
                    } else {
                        paletteDescription
                    }
                }
            ) {
                // Half the smaller side; it is zero or negative when layout gives no area, and
                // then nothing is drawn.
                val reach = min(size.width, size.height) * .50f
                // Só desenha quando a área tem dimensões válidas.
                if (reach > 0f) {
                    // Soft radial glow from primary at 12% alpha at the centre to transparent at
                    // the edge.
                    drawCircle(
                        Brush.radialGradient(
                            listOf(primary.copy(alpha = .12f), Color.Transparent),
                            center,
                            reach,
                        ),
                        reach,
                    )
                    // Trails are drawn before the photo and the main style, so they sit underneath
                    // both. Each trail redraws the style with its own stored audio and phases.
                    if (activeEffects.contains(VisualizerEffect.TRAIL)) {
                        drawVisualizerTrails(motion.trails, trailCache) { trail ->
                            drawVisualizerStyle(
                                style, trail.audio, palette, primary, trail.phase,
                                trail.innerPhase, styleCache,
                                hasCenterPhoto = centerPhoto, photoMode = currentPhotoMode,
                            )
                        }
                    }
                    // The pulse value is passed only while the photo beat coroutine is active;
                    // otherwise the photo is drawn with null pulse.
                    photo?.let { image ->
                        drawWaterRipplePhoto(
                            image, primary,
                            motion.photoPulse.takeIf { photoBeatActive },
                            refraction,
                        )
                    }
                    // The live frame is drawn last, on top of the glow, trails and photo.
                    drawVisualizerStyle(
                        style,
                        motion.display,
                        palette,
                        primary,
                        motion.motionPhase,
                        motion.innerMotionPhase,
                        styleCache,
                        hasCenterPhoto = centerPhoto,
                        photoMode = currentPhotoMode,
                    )
                }
            }
            // Ícone central para os estilos circulares e de água sem foto.
            if (style == VisualizerStyle.CIRCLE || style == VisualizerStyle.CURVED_CIRCLE ||
                (style.hasWaterMotion && photo == null)
            ) {
                // Decorative icon, so it has no content description.
                Icon(
                    imageVector = PlayXIcons.Music,
                    contentDescription = null,
                    modifier = Modifier.size(if (usesCompactMetrics) 32.dp else 36.dp),
                    tint = primary.copy(alpha = .85f),
                )
            }
        }
        // A hidden title is made transparent rather than removed, so it keeps its layout space and
        // switching showTitle does not shift anything. Compact metrics limit it to one line.
        Text(
            text = item.title,
            modifier = Modifier.align(Alignment.TopCenter)
                .fillMaxWidth()
                .padding(horizontal = 60.dp)
                .padding(top = if (usesCompactMetrics) 12.dp else 60.dp)
                .alpha(if (showTitle) 1f else 0f)
                .then(
                    // Título oculto também sai da árvore de acessibilidade.
                    if (showTitle) Modifier else Modifier.clearAndSetSemantics {}
                ),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = if (usesCompactMetrics) 16.sp else 22.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            lineHeight = if (usesCompactMetrics) 20.sp else 28.sp,
            maxLines = if (usesCompactMetrics) 1 else 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Chooses a drawer for each style. A missing cache makes creative styles build a new
 * CreativeStyleCache on every call.
 */
fun DrawScope.drawVisualizerStyle(
    style: VisualizerStyle,
    frame: AudioVisualizationFrame,
    colors: List<Color>,
    primary: Color,
    phase: Float,
    innerPhase: Float,
    cache: CreativeStyleCache? = null,
    hasCenterPhoto: Boolean = false,
    photoMode: VisualizerPhotoMode = VisualizerPhotoMode.WATER,
) {
    when (style) {
        VisualizerStyle.BARS -> drawSpectrumBars(frame.bands, colors)
        VisualizerStyle.WAVE -> drawAudioWave(frame.wave, colors)
        VisualizerStyle.CIRCLE ->
            drawCircularSpectrum(frame.bands, frame.wave, colors, primary, curved = false)
        VisualizerStyle.CURVED_CIRCLE ->
            drawCircularSpectrum(frame.bands, frame.wave, colors, primary, curved = true)
        // Both water styles share one drawer; the boolean selects the dual variant.
        VisualizerStyle.WATER_RIPPLES, VisualizerStyle.DUAL_WATER_RIPPLES ->
            drawLiquidSpectrum(
                frame.bands,
                frame.wave,
                phase,
                colors,
                style == VisualizerStyle.DUAL_WATER_RIPPLES,
                innerPhase,
            )
        // CIRCULAR photo mode uses the straight-bar circle with room for the photo. Other modes
        // use the liquid drawer, which is dual only for DUAL_WATER.
        VisualizerStyle.PHOTO_RIPPLES ->
            if (photoMode == VisualizerPhotoMode.CIRCULAR) {
                drawCircularSpectrum(frame.bands, frame.wave, colors, primary, false, hasCenterPhoto)
            } else {
                drawLiquidSpectrum(
                    frame.bands,
                    frame.wave,
                    phase,
                    colors,
                    photoMode == VisualizerPhotoMode.DUAL_WATER,
                    innerPhase,
                    hasCenterPhoto,
                )
            }
        VisualizerStyle.LIQUID_CORE -> drawLiquidCore(frame.bands, frame.wave, phase, colors)
        VisualizerStyle.MIRRORED_SPECTRUM -> drawMirroredSpectrum(frame.bands, colors)
        VisualizerStyle.ORBITAL,
        VisualizerStyle.FLOWER,
        VisualizerStyle.PRISM,
        VisualizerStyle.INFINITY,
        VisualizerStyle.STAR,
        VisualizerStyle.SPEAKER ->
            drawCreativeStyle(style, frame, colors, phase, cache ?: CreativeStyleCache())
    }
}

/**
 * Draws vertical bars centred on the middle line, one per band, with bands expected roughly in
 * 0..1. Since width equals size.width, left is 0. Example: 32 bands on 320px give a 10px slot,
 * 4.8px bars, and the first bar at x=5.
 */
private fun DrawScope.drawSpectrumBars(bands: FloatArray, colors: List<Color>) {
    val width = size.width
    val left = (size.width - width) / 2f
    val slot = width / bands.size
    val barWidth = (slot * 0.48f).coerceAtLeast(1f)
    val maxBarHeight = size.height * 0.5916f
    // The gradient spans exactly the tallest possible bar, with colours reversed so the first
    // palette colour is at the bottom.
    val brush = Brush.verticalGradient(
        colors.reversed(),
        center.y - maxBarHeight / 2f,
        center.y + maxBarHeight / 2f,
    )
    bands.forEachIndexed { index, band ->
        val x = left + (index + 0.5f) * slot
        // Adding barWidth makes a zero band still draw a short rounded stub instead of nothing.
        val halfHeight = (band * maxBarHeight + barWidth) / 2f
        drawLine(
            brush,
            Offset(x, center.y - halfHeight),
            Offset(x, center.y + halfHeight),
            barWidth,
            StrokeCap.Round,
        )
    }
}

/**
 * Draws the wave as a smoothed path across the full width. It assumes at least two samples,
 * because progress divides by wave.size - 1.
 */
private fun DrawScope.drawAudioWave(wave: FloatArray, colors: List<Color>) {
    val width = size.width
    val left = (size.width - width) / 2f
    val amplitude = size.height * 0.2958f
    val right = left + width
    val brush = Brush.horizontalGradient(colors, left, right)
    // Duas camadas de eco atrás da onda principal, que é desenhada por último.
    for (layer in 2 downTo 0) {
        // Layer scales are 1, 0.78 and 0.56 for layers 0, 1 and 2.
        val scale = 1f - 0.22f * layer
        val path = Path()
        var previous = Offset(left, center.y)
        path.moveTo(previous.x, previous.y)
        wave.forEachIndexed { index, sample ->
            val progress = index.toFloat() / (wave.size - 1)
            // The sine envelope is 0 at both ends and 1 at the middle, so every layer starts and
            // ends on the centre line. Echo layers are also shifted down by 4dp per layer, scaled
            // by the same envelope.
            val envelope = sin(progress * PI).toFloat()
            val y = center.y + sample * amplitude * scale * envelope + 4.dp.toPx() * layer * envelope
            val point = Offset(left + progress * width, y)
            // Each quadratic segment uses the previous sample as its control point and the
            // midpoint as its end, which smooths the corners between samples.
            val middle = (previous + point) / 2f
            path.quadraticTo(previous.x, previous.y, middle.x, middle.y)
            previous = point
        }
        // The final segment runs from the last midpoint to the right edge at centre height.
        path.lineTo(right, center.y)
        drawPath(
            path,
            brush,
            alpha = if (layer == 0) 1f else 0.16f,
            style = Stroke((if (layer == 0) 2.5.dp else 1.5.dp).toPx(), cap = StrokeCap.Round),
        )
    }
}

/**
 * Draws 64 radial spokes from an inner ring, either straight or curved. Bands need at least 32
 * entries, and the curved form needs a non-empty wave.
 */
private fun DrawScope.drawCircularSpectrum(
    bands: FloatArray,
    wave: FloatArray,
    colors: List<Color>,
    primary: Color,
    curved: Boolean,
    hasCenterPhoto: Boolean = false,
) {
    val minDimension = size.minDimension
    // With a centre photo, the ring starts further out and the bars are shorter, leaving room for
    // the photo and its outline at 0.335.
    val innerRadius = minDimension * (if (hasCenterPhoto) 0.365f else 0.32f)
    val maxBarLength = minDimension * (if (hasCenterPhoto) 0.115f else 0.16f)
    // Repeating the first colour closes the sweep gradient so there is no seam where it wraps.
    val brush = Brush.sweepGradient(colors + colors.first(), center)
    if (hasCenterPhoto) {
        drawCircle(primary.copy(alpha = 0.55f), minDimension * 0.335f, style = Stroke(1.dp.toPx()))
    } else {
        val coreRadius = (innerRadius - 5.dp.toPx()).coerceAtLeast(0f)
        drawCircle(primary.copy(alpha = 0.05f), coreRadius)
        drawCircle(primary.copy(alpha = 0.18f), coreRadius, style = Stroke(1.dp.toPx()))
    }
    // Stroke is 0.9% of the smaller side, clamped between 1px and 4dp; for example, 300px gives
    // 2.7px.
    val strokeWidth = (minDimension * 0.009f).coerceIn(1f, 4.dp.toPx())
    for (index in 0 until 64) {
        // As bandas são espelhadas para fechar o círculo sem emenda.
        val band = if (index < 32) index else 63 - index
        // Spoke 0 points straight up; with y pointing down, angles advance clockwise, so index 16
        // points right.
        val angle = (index * 2 * PI / 64 - PI / 2).toFloat()
        val direction = Offset(cos(angle), sin(angle))
        if (!curved) {
            val length = bands[band] * maxBarLength + strokeWidth
            drawLine(
                brush,
                center + direction * innerRadius,
                center + direction * (innerRadius + length),
                strokeWidth,
                StrokeCap.Round,
            )
        } else {
            // Integer division spreads the 64 spokes over the wave; with 128 samples, spoke 10
            // reads sample 20.
            val sample = wave[wave.size * index / 64]
            // The 0.7 power lifts quiet bands, so 0.25 becomes about 0.38. Wave magnitude then
            // adds up to 0.22, and the total is clamped to 1.
            val energy = (bands[band].pow(0.7f) + abs(sample) * 0.22f).coerceIn(0f, 1f)
            val length = energy * maxBarLength + strokeWidth
            val normal = Offset(-direction.y, direction.x)
            // The sideways bend follows the sample's sign, so negative samples curve the other
            // way. The end point gets 45% of the bend that the second control point gets.
            val bend = sample * minDimension * 0.07f * energy
            val start = center + direction * innerRadius
            val control1 = center + direction * (innerRadius + length * 0.35f)
            val control2 = center + direction * (innerRadius + length * 0.72f) + normal * bend
            val end = center + direction * (innerRadius + length) + normal * (bend * 0.45f)
            val path = Path()
            path.moveTo(start.x, start.y)
            path.cubicTo(control1.x, control1.y, control2.x, control2.y, end.x, end.y)
            drawPath(path, brush, style = Stroke(strokeWidth, cap = StrokeCap.Round))
        }
    }
}
