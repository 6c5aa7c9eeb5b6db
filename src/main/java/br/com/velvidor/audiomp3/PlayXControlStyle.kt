/*
 * Derives control colors from the current Material color scheme. Dark mode is detected by surface
 * luminance below 0.5. Dark mode uses a flat dark gray fill, while light mode uses white tinted 8%
 * toward the colors of themeButtonPaint. Borders and text-field outlines share the primary color
 * at 20% alpha.
 */
package br.com.velvidor.audiomp3

import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp

const val PLAYX_CORNER_RADIUS_DP = 4

internal val ThemeControlColor: Color
    @Composable
    get() {
        val dark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
        return if (dark) Color(0xFF333333) else Color.White
    }

internal val ThemeControlGradient: Brush
    @Composable
    get() {
        val colorScheme = MaterialTheme.colorScheme
        val dark = colorScheme.surface.luminance() < 0.5f
        val primaryPaint = themeButtonPaint()
        // Keyed on dark and primaryPaint, so the brush is rebuilt only when one of them changes.
        return remember(dark, primaryPaint) {
            val colors = if (dark) {
                // Two equal stops give a flat fill that can still be used wherever a Brush is
                // expected.
                listOf(Color(0xFF333333), Color(0xFF333333))
            } else {
                primaryPaint.colors.map { base -> lerp(Color.White, base, 0.08f) }
            }
            Brush.linearGradient(colors)
        }
    }

internal val ThemeControlBorder: BorderStroke
    @Composable
    get() = BorderStroke(
        1.dp,
        MaterialTheme.colorScheme.primary.copy(alpha = 0.20f),
    )

/**
 * The container stays surfaceVariant in every state, so focus, disable and error never change the
 * fill; only the border reacts to focus.
 */
@Composable
internal fun playxTextFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
    unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
    disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant,
    errorContainerColor = MaterialTheme.colorScheme.surfaceVariant,
    focusedBorderColor = MaterialTheme.colorScheme.primary,
    unfocusedBorderColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.20f),
)
