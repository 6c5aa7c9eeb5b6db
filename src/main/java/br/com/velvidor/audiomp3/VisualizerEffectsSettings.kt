/*
 * Draws a selectable card for one visualizer effect, with a small drawn preview above the effect's
 * label. EffectCard picks its tap behaviour from whether onBrowse is given, then stacks
 * EffectThumbnail, a lock badge or check mark, and the label. EffectThumbnail builds a color list
 * from the palette and theme, grays it out in browse mode, and draws either six hand-built wavy
 * trail lines or one frame of the shared visualizer background. Colors, brushes, the path and the
 * draw lambda are remembered, so recomposition reuses them until an input changes.
 */
package br.com.velvidor.audiomp3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.sin

/**
 * Fixed frame values handed to drawVisualizerBackground, so every non-trail thumbnail draws the
 * same still image on each pass.
 */
private val EffectPreviewFrame =
    ParticleFrame(
        travel = 0.24f,
        ambientPhase = 0.55f,
        bassAverage = 0.40f,
        kick = 0.18f,
        pulses =
            listOf(
                ParticlePulse(0.08f, 0.90f),
                ParticlePulse(0.48f, 0.75f),
            ),
        meshPulses =
            listOf(
                ParticlePulse(0.90f, 0.85f),
                ParticlePulse(2.20f, 0.65f),
            ),
        treble = 0.45f,
    )

@Composable
fun EffectCard(
    effect: VisualizerEffect,
    checked: Boolean,
    onToggle: (Boolean) -> Unit,
    modifier: Modifier,
    selection: VisualizerPalette,
    locked: Boolean,
    previewHeight: Dp,
    onBrowse: (() -> Unit)? = null,
) {
    val tint = MaterialTheme.colorScheme.primary
    // With no onBrowse the card acts as a checkbox that reports changes through onToggle and
    // carries effect.preference as its test tag. With onBrowse a tap only calls onBrowse, and
    // checked cannot change from this card.
    val gateModifier =
        if (onBrowse == null) {
            Modifier
                .toggleable(
                    value = checked,
                    role = Role.Checkbox,
                    onValueChange = onToggle,
                ).testTag(effect.preference)
        } else {
            Modifier.clickable(
                onClickLabel = "Mostrar ${effect.label}",
                role = Role.Button,
                onClick = onBrowse,
            )
        }
    // Checked cards use primaryContainer with a 1dp primary border. Unchecked cards use the shared
    // control color and border.
    Surface(
        modifier = modifier.then(gateModifier),
        shape = PlayXCorner,
        color = if (checked) MaterialTheme.colorScheme.primaryContainer else ThemeControlColor,
        border = if (checked) BorderStroke(1.dp, tint) else ThemeControlBorder,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .then(if (checked) Modifier else Modifier.background(ThemeControlGradient))
                .padding(10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(previewHeight)
                    .clip(PlayXCorner),
            ) {
                // Browse mode mutes the thumbnail colors. A locked effect is drawn at 55% opacity.
                EffectThumbnail(
                    effect = effect,
                    selection = selection,
                    modifier = Modifier.fillMaxSize().alpha(if (locked) 0.55f else 1f),
                    muted = onBrowse != null,
                )
                // The lock badge wins over the check mark, so a card that is both locked and
                // checked shows only VipBadge.
                if (locked) {
                    VipBadge(Modifier.align(Alignment.TopEnd).padding(4.dp))
                } else if (checked) {
                    Surface(
                        modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).size(20.dp),
                        shape = PlayXCorner,
                        color = tint,
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.Check,
                            contentDescription = null,
                            modifier = Modifier.padding(3.dp),
                        )
                    }
                }
            }
            // Two 15sp lines fill the 30dp minimum at default font scale, so one-line labels keep
            // the same height as two-line ones.
            Text(
                text = effect.label,
                modifier = Modifier.padding(top = 6.dp).heightIn(min = 30.dp),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                fontWeight = FontWeight.SemiBold,
                fontSize = 12.sp,
                lineHeight = 15.sp,
            )
        }
    }
}

@Composable
private fun EffectThumbnail(
    effect: VisualizerEffect,
    selection: VisualizerPalette,
    modifier: Modifier,
    muted: Boolean,
) {
    val tint = MaterialTheme.colorScheme.primary
    val thumbnailBackground = MaterialTheme.colorScheme.background
    val thumbnailColors =
        remember(selection, tint, thumbnailBackground, muted) {
            visualizerColorsForBackground(selection.resolve(tint), thumbnailBackground).let { colors ->
                if (muted) {
                    colors.map { color ->
                        val gray = color.red * 0.2126f + color.green * 0.7152f + color.blue * 0.0722f
                        lerp(color, Color(gray, gray, gray, color.alpha), 0.86f)
                    }
                } else {
                    colors
                }
            }
        }
    // Remembered without keys, so the same cache lasts for as long as this composable stays in the
    // composition.
    val backgroundCache = remember { VisualizerBackgroundCache() }
    // A one-element set, so drawVisualizerBackground draws only this card's effect. It is rebuilt
    // only when the effect changes.
    val singleEffect = remember(effect) { setOf(effect) }
    val wash =
        remember(thumbnailColors) {
            // A faint 7%-alpha tint of the thumbnail colors laid over the plain background.
            Brush.linearGradient(thumbnailColors.map { it.copy(alpha = 0.07f) })
        }
    // One Path is rewound and refilled for every trail line, so drawing allocates no new paths.
    val trailPath = remember { Path() }
    val trailBrush =
        remember(thumbnailColors) {
            Brush.horizontalGradient(thumbnailColors)
        }
    val draw =
        remember<DrawScope.() -> Unit>(thumbnailBackground, wash, effect, singleEffect, thumbnailColors, backgroundCache, trailPath, trailBrush) {
            ({
                // The clip keeps the 5dp trail strokes and the background drawing inside the
                // thumbnail bounds.
                withTransform({ clipRect(0f, 0f, size.width, size.height) }) {
                    drawRect(thumbnailBackground)
                    drawRect(wash)
                    if (effect ==
                        VisualizerEffect.TRAIL
                    ) {
                        // Six lines of 65 points each. The ratio steps from 0 to 1 in 1/64
                        // increments, so the last point lands exactly on ratio 1.
                        repeat(6) { line ->
                            trailPath.rewind()
                            repeat(65) { point ->
                                val ratio = point / 64f
                                // x runs from 4% to 96% of the width, leaving room for the rounded
                                // stroke caps.
                                val x = size.width * (0.04f + ratio * 0.92f)
                                val y =
                                    size.height *
                                        (
                                            0.36f +
                                                line * 0.065f +
                                                sin(ratio * 8f + line * 0.26f) * 0.18f +
                                                sin(ratio * 15f + line * 0.15f) * 0.045f
                                        )
                                if (point == 0) trailPath.moveTo(x, y) else trailPath.lineTo(x, y)
                            }
                            val lineAlpha = 0.12f + line * 0.13f
                            // A wide, faint 5dp glow at 15% of the line's opacity is drawn first,
                            // then a 1dp core stroke on top at full line opacity.
                            drawPath(
                                path = trailPath,
                                brush = trailBrush,
                                alpha = lineAlpha * 0.15f,
                                style = Stroke(width = 5.dp.toPx(), cap = StrokeCap.Round),
                            )
                            drawPath(
                                path = trailPath,
                                brush = trailBrush,
                                alpha = lineAlpha,
                                style = Stroke(width = 1.dp.toPx(), cap = StrokeCap.Round),
                            )
                        }
                    } else {
                        // Every other effect draws through the shared background renderer, with
                        // the spectrum radius set to 28% of the thumbnail's shorter side.
                        drawVisualizerBackground(
                            effects = singleEffect,
                            frame = EffectPreviewFrame,
                            colors = thumbnailColors,
                            spectrumRadius = size.minDimension * 0.28f,
                            cache = backgroundCache,
                        )
                    }
                }
            })
        }
    Canvas(modifier, onDraw = draw)
}
