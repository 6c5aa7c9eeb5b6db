/*
 * Recolours whatever a composable draws with a diagonal gradient of theme accent colours. The
 * colours come from themeActionColors, and each is passed through readableThemeAccent against the
 * surface colour with 3.1f.
 */
package br.com.velvidor.audiomp3

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer

@Composable
fun Modifier.themeAccentIcon(enabled: Boolean = true): Modifier {
    if (!enabled) return this
    val palette = LocalThemePalette.current
    // No palette, or an empty one, leaves the content untinted.
    if (palette.isNullOrEmpty()) return this
    val primary = MaterialTheme.colorScheme.primary
    val background = MaterialTheme.colorScheme.surface
    // Recomputed only when the palette, primary or surface colour changes.
    val colors = remember(palette, primary, background) {
        themeActionColors(palette, primary).map { color ->
            readableThemeAccent(color, background, 3.1f)
        }
    }
    // The offscreen layer makes SrcIn blend only against the content's own pixels, not against
    // what lies beneath.
    return graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithCache {
            // With no explicit start or end, the gradient runs from the top-left to the
            // bottom-right of the drawn area.
            val brush = Brush.linearGradient(colors)
            onDrawWithContent {
                drawContent()
                // SrcIn keeps the content's alpha but replaces its colours with the gradient.
                drawRect(brush, blendMode = BlendMode.SrcIn)
            }
        }
}
