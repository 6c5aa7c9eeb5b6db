package br.com.velvidor.audiomp3

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.ColumnScope
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

//////////////////////////// LIBRARY SELECTION CARD ///////////////////////
@Composable
fun LibrarySelectionCard(
    selecting: Boolean,
    selected: Boolean,
    enabled: Boolean,
    title: String,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    modifier: Modifier = Modifier,
    playbackStatus: String? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // The selected flag counts only in selection mode.
    val isSelected = selecting && selected
    val interactionSource = remember { MutableInteractionSource() }

    // ---------------------------------------------------------------------------
    // Animatable: progresso 0f→1f → scan WYSIWYG (esquerda→direita→volta ao estado normal).
    val scanProgress = remember { Animatable(1f) }
    val scanHue = MaterialTheme.colorScheme.primary
    var wasSelected by remember { mutableStateOf(isSelected) }
    LaunchedEffect(isSelected) {
        // Only a false-to-true change starts a scan; since wasSelected starts equal to isSelected,
        // a card first shown already selected does not animate.
        val justSelected = isSelected && !wasSelected
        wasSelected = isSelected
        if (justSelected) {
            scanProgress.snapTo(0f)
            scanProgress.animateTo(1f, tween(850, easing = LinearEasing))
        } else if (!isSelected) scanProgress.snapTo(1f)
    }

    // ---------------------------------------------------------------------------
    // Cor do card com crossfill suave (usa themeControlColor do tema ativo)
    val cardContainerTarget = if (isSelected) MaterialTheme.colorScheme.primaryContainer
    else themeControlColor
    val cardContainer by animateColorAsState(
        targetValue    = cardContainerTarget,
        animationSpec  = tween(180),
        label          = "librarySelectionColor"
    )

    // Borda: cor da música em reprodução usa primary; seleção usa borda sutil; repouso usa cor do tema
    val borderStroke = when {
        // The playback border takes precedence over the selection border.
        playbackStatus != null -> BorderStroke(1.dp, scanHue)
        isSelected             -> BorderStroke(1.dp, scanHue.copy(alpha = 0.35f))
        else                   -> themeControlBorder
    }

    // Surface raiz que define forma, cor e borda
    Surface(
        modifier  = modifier.fillMaxWidth(),
        shape     = playXCorner,
        color     = cardContainer,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = borderStroke
    ) {
        // No gradient when selected, so the animated primaryContainer color shows through.
        val backgroundModifier = if (isSelected) {
            Modifier
        } else {
            Modifier.background(themeControlGradient)
        }

        Box(
            modifier = Modifier
                .clip(playXCorner)
                .then(backgroundModifier)
                .combinedClickable(
                    interactionSource = interactionSource,
                    indication        = ripple(bounded = true, color = scanHue),
                    enabled           = enabled,
                    onClickLabel      = if (selecting) "Alternar seleção" else "Reproduzir",
                    onLongClickLabel  = "Selecionar $title",
                    onLongClick       = onLongClick,
                    onClick           = onClick
                )
                .semantics {
                    // The selected state is reported only in selection mode.
                    if (selecting) selected = isSelected
                    playbackStatus?.let { stateDescription = it }
                }
        ) {
            // WYSIWYG overlay: puramente visual.
            Canvas(modifier = Modifier.matchParentSize()) {
                // Nothing is drawn at rest: progress sits at 1f outside a scan, and a zero width
                // would also make sigma zero in the division below.
                if (scanProgress.value <= 0f || scanProgress.value >= 1f || size.width <= 0f) return@Canvas
                // The wave center travels from -0.25 to 1.25 of the width, so it enters and leaves
                // fully off-card; at progress 0.5 it sits at 0.5 of the width.
                val centerX = size.width * (-0.25f + (1.5f * scanProgress.value))
                val sigma   = size.width * 0.24f
                // Fades the overlay in and out: 0 at both ends of the scan, 1 at the midpoint.
                val alpha   = sin(scanProgress.value * PI.toFloat())

                repeat(2) { waveIndex ->
                    val path = Path()
                    // 101 samples give 100 segments covering x from 0 to the full width inclusive.
                    repeat(101) { step ->
                        val x    = size.width * step / 100f
                        val norm = (x - centerX) / sigma
                        // Gaussian envelope around the center; one sigma (0.24 of the width) away,
                        // env is e^-3, about 0.05, so the wave fades out toward the edges.
                        val env  = exp(-3f * norm * norm)
                        val y    = size.height * 0.5f + sin(
                            norm * 8f - scanProgress.value * 6f + waveIndex * 0.8f
                        ) * size.height * (0.24f - waveIndex * 0.06f) * env
                        if (step == 0) path.moveTo(x, y) else path.lineTo(x, y)
                    }

                    // The wide, faint stroke is drawn first so it glows under the thin stroke
                    // drawn next.
                    drawPath(
                        path        = path,
                        color       = scanHue,
                        alpha       = 0.08f * alpha,
                        style = androidx.compose.ui.graphics.drawscope.Stroke(
                            width = 12.dp.toPx(), cap = StrokeCap.Round
                        )
                    )
                    drawPath(
                        path = path,
                        color = scanHue,
                        alpha = (if (waveIndex == 0) 0.65f else 0.30f) * alpha,
                        style = androidx.compose.ui.graphics.drawscope.Stroke(
                            width = 2.dp.toPx(), cap = StrokeCap.Round
                        )
                    )
                }
            }

            Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                content()
            }
        }
    }
}
