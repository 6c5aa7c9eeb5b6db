/*
 * Shows a modal dialog with a tinted header holding a title, a subtitle and a close button,
 * followed by content the caller supplies. A back press, an outside tap and the close button all
 * call the same onDismiss. The composable keeps no visibility state, so the caller must stop
 * composing it to hide the panel.
 */
package br.com.velvidor.audiomp3

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun MusicGradientPanel(
    title: String,
    subtitle: String,
    onDismiss: () -> Unit,
    closeDescription: String = "Fechar",
    content: @Composable ColumnScope.() -> Unit
) {
    val colorScheme = MaterialTheme.colorScheme
    // Turning off usePlatformDefaultWidth lets the Surface's own width rules below decide the size
    // instead of the platform's default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // Padding is applied before the width cap, so the panel gets a 20dp margin on each side
        // and is at most 440dp wide; on a 360dp-wide screen it is 320dp wide.
        Surface(
            modifier = Modifier
                .padding(20.dp)
                .widthIn(max = 440.dp)
                .fillMaxWidth(),
            shape = PlayXCorner,
            color = colorScheme.surface,
            border = ThemeControlBorder
        ) {
            // Height is capped at 84% of the screen height, e.g. 672dp on an 800dp screen; the
            // Column does not scroll, so taller content needs its own scrolling. The background
            // fades the primary colour from 14% to 4% alpha, top to bottom.
            Column(
                modifier = Modifier
                    .heightIn(max = LocalConfiguration.current.screenHeightDp.dp * .84f)
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                colorScheme.primary.copy(alpha = 0.14f),
                                colorScheme.primary.copy(alpha = 0.04f)
                            )
                        )
                    )
            ) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, top = 12.dp, end = 8.dp, bottom = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weight gives the text whatever width the close button leaves, so a long
                    // title wraps instead of pushing the button out.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(title, fontSize = 23.sp, fontWeight = FontWeight.Bold)
                        Text(
                            subtitle,
                            color = colorScheme.onSurfaceVariant,
                            fontSize = 11.sp,
                            modifier = Modifier.padding(top = 3.dp)
                        )
                    }
                    IconButton(onClick = onDismiss) {
                        Box(
                            Modifier
                                .size(36.dp)
                                .background(colorScheme.primary.copy(alpha = 0.13f), PlayXCorner),
                            contentAlignment = Alignment.Center
                        ) {
                            // closeDescription is the content description that accessibility
                            // services read for the icon.
                            Icon(PlayXIcons.Close, closeDescription, Modifier.size(19.dp), tint = colorScheme.primary)
                        }
                    }
                }
                // Caller content is laid out in this ColumnScope under the header and shares its
                // gradient and height cap.
                content()
            }
        }
    }
}
