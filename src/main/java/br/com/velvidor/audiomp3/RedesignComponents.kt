/*
 * Reusable Compose building blocks for the app's screens: a bordered panel, a section header, a
 * gradient action button, a square icon button, a themed confirmation dialog, small icon tiles, a
 * waveform logo, a promotional hero card and a byte-size formatter. Almost every piece shares the
 * PlayXCorner shape and takes its colors from themeButtonPaint, ThemeControlBorder,
 * ThemeControlColor or the Material color scheme, so all of them repaint together when the active
 * theme changes. The composables hold no shared state and need no call order. Only the dialog
 * remembers anything, namely its dismiss lambda and its scroll position.
 */
package br.com.velvidor.audiomp3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.Locale

/**
 * Single shape instance for every panel, button and tile here, so one constant sets all the corner
 * radii at once.
 */
val PlayXCorner = RoundedCornerShape(PLAYX_CORNER_RADIUS_DP.dp)

/**
 * Composable getter, so each read calls themeButtonPaint() again and reflects the theme of the
 * current composition instead of a cached value.
 */
val ActionGradient: Brush
    @Composable get() = themeButtonPaint().background

/**
 * Same pattern as ActionGradient: the content color is looked up on every read, so it stays paired
 * with the gradient drawn under it.
 */
val ActionContentColor: Color
    @Composable get() = themeButtonPaint().content

/**
 * Full-width surface with the shared corner and border. The padding is given as a plain Int and
 * converted to dp inside, so callers pass 14 rather than 14.dp.
 */
@Composable
fun DesignPanel(
    modifier: Modifier = Modifier,
    padding: Int = 14,
    content: @Composable ColumnScope.() -> Unit
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = PlayXCorner,
        color = MaterialTheme.colorScheme.surface,
        border = ThemeControlBorder
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(padding.dp),
            content = content
        )
    }
}

/**
 * The title gets weight 1f, so it takes all the leftover width and pushes the optional caption to
 * the right edge. With a null caption, the title fills the whole row.
 */
@Composable
fun SectionTitle(title: String, caption: String? = null) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            title,
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.Bold,
            fontSize = 15.sp
        )
        if (caption != null) {
            Text(
                caption,
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Full-width primary action. The Surface stays transparent and the Row paints the brush, so the
 * theme gradient can be used as the background.
 */
@Composable
fun GradientAction(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    loading: Boolean = false,
    contentColor: Color? = null,
    minHeight: Dp = 58.dp
) {
    val paint = themeButtonPaint()
    // An explicit contentColor wins over everything. Otherwise an enabled button uses the paint's
    // content color and a disabled one uses onSurfaceVariant.
    val actualContentColor = contentColor ?: if (enabled) paint.content else MaterialTheme.colorScheme.onSurfaceVariant
    val background = if (enabled) {
        paint.background
    } else {
        // A gradient of two identical colors is a flat fill that still has the Brush type, so both
        // branches can feed the same background modifier.
        Brush.linearGradient(listOf(MaterialTheme.colorScheme.surfaceVariant, MaterialTheme.colorScheme.surfaceVariant))
    }
    Surface(
        modifier = modifier.fillMaxWidth(),
        onClick = onClick,
        enabled = enabled,
        shape = PlayXCorner,
        color = Color.Transparent
    ) {
        Row(
            modifier = Modifier
                .background(background)
                .heightIn(min = minHeight)
                .padding(horizontal = 14.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The spinner is the same 20dp as the icon, so the label keeps its position when
            // loading toggles.
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .size(20.dp)
                        .testTag("analysisSpinner"),
                    color = actualContentColor,
                    strokeWidth = 2.dp
                )
            } else {
                Icon(icon, contentDescription = null, tint = actualContentColor, modifier = Modifier.size(20.dp))
            }
            Spacer(Modifier.width(10.dp))
            Text(
                text = label,
                color = actualContentColor,
                fontWeight = FontWeight.Bold,
                fontSize = 15.sp
            )
        }
    }
}

/**
 * Fixed 48dp square button. When disabled, its content is faded to 38% alpha of the given
 * contentColor rather than using a theme color.
 */
@Composable
fun PlayXIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    color: Color = Color.Transparent,
    contentColor: Color = LocalContentColor.current,
    content: @Composable () -> Unit
) {
    // Derived from the contentColor parameter, so a caller's custom color also fades consistently
    // when disabled.
    val disabledContentColor = contentColor.copy(alpha = 0.38f)
    Surface(
        onClick = onClick,
        modifier = modifier
            .size(48.dp)
            .clip(PlayXCorner),
        enabled = enabled,
        shape = PlayXCorner,
        color = color,
        contentColor = if (enabled) contentColor else disabledContentColor
    ) {
        // The Box centers the caller's content, whatever its size, inside the 48dp square.
        Box(contentAlignment = Alignment.Center, content = { content() })
    }
}

/**
 * Confirmation dialog with an icon header, optional message and custom content, and one or two
 * buttons. The destructive flag switches the accent, the icon circle and the confirm button from
 * primary to error tones.
 */
@Composable
fun PlayXDialog(
    icon: ImageVector,
    title: String,
    text: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    dismissLabel: String? = null,
    destructive: Boolean = false,
    confirmEnabled: Boolean = true,
    dismissEnabled: Boolean = true,
    content: (@Composable () -> Unit)? = null
) {
    val colorScheme = MaterialTheme.colorScheme
    val paint = themeButtonPaint()
    // The accent chosen here drives the icon circle, the icon tint and, in destructive mode, the
    // confirm button.
    val accentColor = if (destructive) colorScheme.error else colorScheme.primary
    // The accent is blended at 9% over the surface, which gives an opaque tinted color. For
    // example, with destructive set, the error color lightly shades the surface, and that same
    // color serves as the icon circle and the confirm button's container.
    val seedColor = accentColor.copy(alpha = 0.09f).compositeOver(colorScheme.surface)
    // Header wash built from the first and last colors of the theme paint, at 13% and 4% alpha, so
    // it fades across the header.
    val headerBrush = Brush.linearGradient(
        colors = listOf(
            paint.colors.first().copy(alpha = 0.13f),
            paint.colors.last().copy(alpha = 0.04f)
        )
    )
    // Outside taps and back presses only close the dialog while dismissing is allowed
    val dismissAction = remember(onDismiss, dismissEnabled) {
        { if (dismissEnabled) onDismiss() }
    }
    // Platform default width is turned off so the width computed below applies, not the system
    // dialog width.
    Dialog(
        onDismissRequest = dismissAction,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        val configuration = LocalConfiguration.current
        val margin = 24.dp
        val maxDialogWidth = 400.dp
        // Caps the dialog at 80% of the screen height; anything taller scrolls inside the Column
        // below.
        val maxDialogHeight = configuration.screenHeightDp.dp * 0.8f
        // The dialog is the screen width minus a 24dp margin on each side, clamped to 0 to 400dp.
        // A 360dp screen gives 312dp, and an 800dp screen gives 752dp, capped to 400dp.
        val dialogWidth = (configuration.screenWidthDp.dp - margin * 2f).coerceIn(0.dp, maxDialogWidth)
        Surface(
            modifier = Modifier
                .width(dialogWidth)
                .testTag("playxDialog"),
            shape = RoundedCornerShape(16.dp),
            color = colorScheme.surface,
            contentColor = colorScheme.onSurface,
            border = ThemeControlBorder
        ) {
            // Header, message and buttons all sit in one scrolling column, so on a short screen
            // the buttons scroll along with the text instead of staying pinned.
            Column(modifier = Modifier
                .heightIn(max = maxDialogHeight)
                .verticalScroll(rememberScrollState())
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(headerBrush)
                        .padding(horizontal = 24.dp, vertical = 20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Surface(
                        modifier = Modifier
                            .size(64.dp)
                            .testTag("dialogIcon"),
                        shape = CircleShape,
                        color = seedColor
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Icon(
                                imageVector = icon,
                                contentDescription = null,
                                tint = readableThemeAccent(accentColor, seedColor),
                                modifier = Modifier.size(28.dp)
                            )
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = title,
                        modifier = Modifier.testTag("dialogTitle"),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center
                    )
                }
                // When the text is blank and there is no content slot, the whole message block and
                // its padding are skipped, and the header runs straight into the divider.
                val hasMessageContent = text.isNotBlank() || content != null
                if (hasMessageContent) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp, vertical = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        if (text.isNotBlank()) {
                            Text(
                                text = text,
                                modifier = Modifier.testTag("dialogText"),
                                style = MaterialTheme.typography.bodyMedium,
                                color = readableThemeAccent(
                                    colorScheme.onSurfaceVariant,
                                    colorScheme.surface
                                )
                            )
                        }
                        // Custom content renders below the message text, spaced 14dp by the column
                        // arrangement.
                        content?.invoke()
                    }
                }

                HorizontalDivider(
                    modifier = Modifier.testTag("dialogDivider"),
                    color = colorScheme.outlineVariant
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Without a dismissLabel there is no dismiss button; the confirm button's
                    // weight 1f then fills the whole row.
                    if (dismissLabel != null) {
                        // This button calls onDismiss directly. It is disabled through
                        // dismissEnabled, which gives the same gating as dismissAction for outside
                        // taps.
                        OutlinedButton(
                            onClick = onDismiss,
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 48.dp),
                            enabled = dismissEnabled,
                            shape = PlayXCorner,
                            border = ThemeControlBorder,
                            contentPadding = PaddingValues(horizontal = 10.dp)
                        ) {
                            Text(dismissLabel, textAlign = TextAlign.Center)
                        }
                    }
                    // In destructive mode the confirm button reuses the tinted seed color with
                    // error-toned text; otherwise it uses the standard primary and onPrimary pair.
                    val confirmContainer = if (destructive) seedColor else colorScheme.primary
                    val confirmContent = if (destructive) readableThemeAccent(colorScheme.error, seedColor) else colorScheme.onPrimary
                    Button(
                        onClick = onConfirm,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp),
                        enabled = confirmEnabled,
                        shape = PlayXCorner,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = confirmContainer,
                            contentColor = confirmContent
                        ),
                        contentPadding = PaddingValues(horizontal = 10.dp)
                    ) {
                        Text(confirmLabel, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                    }
                }
            }
        }
    }
}

/**
 * 44dp outlined icon button. The tonal variant uses primaryContainer as a flat fill; the default
 * variant uses ThemeControlColor with ThemeControlGradient painted over it.
 */
@Composable
fun SquareIcon(
    icon: ImageVector,
    description: String?,
    onClick: () -> Unit,
    enabled: Boolean = true,
    tonal: Boolean = false,
    modifier: Modifier = Modifier
) {
    val container = if (tonal) MaterialTheme.colorScheme.primaryContainer else ThemeControlColor
    OutlinedIconButton(
        onClick = onClick,
        modifier = modifier
            .size(44.dp)
            .clip(PlayXCorner),
        enabled = enabled,
        shape = PlayXCorner,
        colors = IconButtonDefaults.outlinedIconButtonColors(
            containerColor = container,
            contentColor = MaterialTheme.colorScheme.primary
        ),
        border = ThemeControlBorder
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .then(if (tonal) Modifier else Modifier.background(ThemeControlGradient)),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, description, modifier = Modifier.size(21.dp))
        }
    }
}

/**
 * Non-clickable 38dp tile showing a primary-tinted icon, with themeAccentIcon applied to it.
 */
@Composable
fun MiniIcon(icon: ImageVector, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.size(38.dp),
        shape = PlayXCorner,
        color = ThemeControlColor,
        border = ThemeControlBorder
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(20.dp).themeAccentIcon())
        }
    }
}

/**
 * Draws the logo as six rounded vertical bars inside a 50dp box.
 */
@Composable
fun BrandLogo(tint: Color = MaterialTheme.colorScheme.primary) {
    // A null palette selects the tint color; any palette selects ThemeAccentGradient for every
    // bar.
    val palette = LocalThemePalette.current
    val accent = ThemeAccentGradient
    Box(Modifier.size(50.dp), Alignment.Center) {
        // Waveform bars, centred vertically; the theme gradient replaces the tint when a palette is set
        Canvas(Modifier.size(32.dp, 26.dp)) {
            // Bar heights are given in units of the canvas's 26dp height, so 26 would fill it. A
            // value of 25 gives 25/26 of the height, leaving 0.5 units of gap above and below.
            val lines = listOf(10f, 18f, 25f, 14f, 21f, 12f)
            lines.forEachIndexed { index, value ->
                val x = size.width * (index + 0.5f) / lines.size
                val height = size.height * value / 26f
                val y1 = (size.height - height) / 2f
                val y2 = (size.height + height) / 2f
                if (palette == null) {
                    drawLine(tint, Offset(x, y1), Offset(x, y2), strokeWidth = 2.5.dp.toPx(), cap = StrokeCap.Round)
                } else {
                    drawLine(
                        accent,
                        Offset(x, y1),
                        Offset(x, y2),
                        strokeWidth = 2.5.dp.toPx(),
                        cap = StrokeCap.Round
                    )
                }
            }
        }
    }
}

/**
 * Promotional card on the theme paint background, with a website button and a share button. The
 * text and button colors are fixed values, not theme colors.
 */
@Composable
fun HeroCard(
    onOpenWebsite: () -> Unit,
    onShareApp: () -> Unit
) {
    val heroText = Color(0xFF1B102B)
    val heroButtonText = Color(0xFFFFFFFF)
    val paint = themeButtonPaint()
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(PlayXCorner)
            .background(paint.background)
            .border(1.dp, Color.White.copy(alpha = 0.20f), PlayXCorner),
        contentAlignment = Alignment.TopStart
    ) {
        // matchParentSize makes the decoration take the size set by the text column without
        // changing how the card is measured.
        Canvas(Modifier.matchParentSize()) {
            // Soft radial glow centered near the top-right corner, with a radius of 65% of the
            // card width.
            val glow = Offset(size.width * 0.88f, size.height * 0.06f)
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(Color.White.copy(alpha = 0.18f), Color.Transparent),
                    center = glow,
                    radius = size.width * 0.65f
                ),
                radius = size.width * 0.65f,
                center = glow
            )
            // The ring center is 12% of the width past the right edge, so only the left arcs of
            // the two rings show. The clip on the Box cuts off the rest.
            val ringCenter = Offset(size.width * 1.12f, size.height * 0.20f)
            listOf(0.62f, 0.83f).forEach { scale ->
                drawCircle(
                    color = Color.White.copy(alpha = 0.26f),
                    radius = size.width * scale,
                    center = ringCenter,
                    style = Stroke(width = 1.dp.toPx())
                )
            }
        }
        Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                "Sua mídia, do seu jeito.",
                color = heroText,
                fontWeight = FontWeight.Bold,
                fontSize = 27.sp,
                lineHeight = 29.sp,
                letterSpacing = (-0.5).sp,
                modifier = Modifier.widthIn(max = 280.dp)
            )
            Text(
                "Cole um link, escolha o formato e deixe o PlayX cuidar do resto.",
                color = heroText.copy(alpha = 0.82f),
                fontSize = 13.sp,
                lineHeight = 19.sp,
                modifier = Modifier
                    .padding(top = 10.dp)
                    .widthIn(max = 300.dp)
            )
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // elevation = null removes the button shadow, so it sits flat on the gradient.
                Button(
                    onClick = onOpenWebsite,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 56.dp)
                        .testTag("heroWebsite"),
                    shape = PlayXCorner,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = heroText,
                        contentColor = heroButtonText
                    ),
                    elevation = null,
                    border = BorderStroke(1.dp, Color.White.copy(alpha = 0.12f)),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp)
                ) {
                    Icon(Icons.Filled.Public, contentDescription = null, modifier = Modifier.size(20.dp))
                    Spacer(Modifier.width(10.dp))
                    Text("Acessar site", fontWeight = FontWeight.Black, fontSize = 15.sp)
                }
                // Icon-only button. Its contentDescription is the only label screen readers get
                // for it.
                OutlinedIconButton(
                    onClick = onShareApp,
                    modifier = Modifier
                        .size(56.dp)
                        .testTag("heroShareApp"),
                    shape = PlayXCorner,
                    colors = IconButtonDefaults.outlinedIconButtonColors(
                        containerColor = Color.White.copy(alpha = 0.20f),
                        contentColor = heroText
                    ),
                    border = BorderStroke(1.dp, heroText.copy(alpha = 0.20f))
                ) {
                    Icon(Icons.Filled.Share, contentDescription = "Compartilhar app", modifier = Modifier.size(20.dp))
                }
            }
        }
    }
}

/**
 * Picks the largest binary unit the size reaches and formats it with a pt-BR decimal comma. For
 * example, 1,572,864 bytes gives "1,5 MB", 1536 bytes gives "2 KB" with no decimals, 500 bytes
 * gives "0 KB", and zero or negative gives "0 MB".
 */
fun formattedBytes(size: Long): String = when {
    size <= 0L -> "0 MB"
    size >= 1024L * 1024L * 1024L -> String.format(Locale.forLanguageTag("pt-BR"), "%.1f GB", size / (1024.0 * 1024.0 * 1024.0))
    size >= 1024L * 1024L -> String.format(Locale.forLanguageTag("pt-BR"), "%.1f MB", size / (1024.0 * 1024.0))
    else -> String.format(Locale.forLanguageTag("pt-BR"), "%.0f KB", size / 1024.0)
}

@Composable
fun SmallMetadata(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier,
        fontSize = 12.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}
