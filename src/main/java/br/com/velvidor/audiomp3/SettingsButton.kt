/*
 * Draws a themed settings button in Compose that shrinks and darkens slightly while pressed. One
 * interaction source carries the press state from the clickable into a spring animation. The
 * spring's value, from 0 to 1, drives both the scale and a black overlay, and a disabled button
 * stays visible at lower opacity.
 */
package br.com.velvidor.audiomp3

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SettingsButton(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier
) {
    val paint = themeButtonPaint()
    // remember keeps one source across recompositions, and the clickable must get this same
    // instance, or isPressed never changes.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // The spring's damping ratio is below 1, so pressed can briefly overshoot past 1 or below 0 on
    // release.
    val pressed by animateFloatAsState(
        targetValue = if (isPressed) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.72f, stiffness = 420f),
        label = "settingsButtonPress"
    )

    // The clickable sets indication to null, so there is no default ripple and press feedback
    // comes only from the scale and the overlay.
    Box(
        modifier = modifier
            .widthIn(min = 104.dp)
            .height(44.dp)
            .graphicsLayer {
                // When fully pressed, 1 − 1 × 0.035 gives 0.965, so the button shrinks to 96.5%
                // around its center.
                scaleX = 1f - pressed * 0.035f
                scaleY = 1f - pressed * 0.035f
                alpha = if (enabled) 1f else 0.45f
            }
            .clip(PlayXCorner)
            .background(paint.background)
            .drawBehind {
                // coerceIn clamps spring overshoot so the overlay alpha stays between 0 and 0.07.
                drawRect(Color.Black.copy(alpha = 0.07f * pressed.coerceIn(0f, 1f)))
            }
            .border(1.dp, paint.border.copy(alpha = 0.65f), PlayXCorner)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick
            )
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = paint.content,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
