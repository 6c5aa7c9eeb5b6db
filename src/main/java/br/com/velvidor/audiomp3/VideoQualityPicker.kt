/*
 * Shows the saved video height and economical flag as a tappable summary row, and opens a panel
 * where the user picks a new height in standard or economical mode. VideoQualityField owns the
 * open flag. VideoQualityDialog keeps a draft of the mode toggle and builds the height choices,
 * and QualityTile renders each one. The options change only when a tile is tapped: the dialog
 * passes a copy with the chosen height and the draft mode to onSelect, and the field forwards it
 * and closes the dialog. When LocalVipActive is false, heights above 720 are locked, and tapping a
 * locked tile calls LocalShowVip instead of selecting it.
 */
package br.com.velvidor.audiomp3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Campo resumido da configuração de qualidade em vídeo.
 */
@Composable
fun VideoQualityField(
    options: MediaOptions,
    resolutions: List<Int>,
    enabled: Boolean,
    onSelect: (MediaOptions) -> Unit,
) {
    // This only changes the wording of the automatic label here. The dialog reads the flag again
    // on its own to decide which tiles are locked.
    val vipActive = LocalVipActive.current
    // Dialog visibility belongs to this field and is kept across recompositions by remember. It is
    // cleared only when the dialog reports a selection or a dismissal.
    val open = remember { mutableStateOf(false) }
    val colors = MaterialTheme.colorScheme
    // When enabled is false the whole row ignores taps, so the dialog cannot be opened.
    Surface(
        onClick = { open.value = true },
        enabled = enabled,
        shape = PlayXCorner,
        color = colors.surface,
        border = ThemeControlBorder,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .background(ThemeControlGradient)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(shape = PlayXCorner, color = colors.primaryContainer) {
                Box(
                    modifier = Modifier.size(34.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The leading icon reflects the saved options, never the unsaved draft inside
                    // the dialog.
                    Icon(
                        if (options.economical) PlayXIcons.Eco
                        else PlayXIcons.Video,
                        contentDescription = null,
                        modifier = Modifier.size(19.dp),
                        tint = colors.primary,
                    )
                }
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 10.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = "QUALIDADE DO VÍDEO",
                    color = colors.onSurfaceVariant,
                    fontSize = 8.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.sp,
                )
                // In economical mode a missing height is shown as 720p, so null gives "720p". In
                // standard mode a missing height shows an automatic label whose suffix depends on
                // VIP status. A set height such as 1080 shows "1080p" in either mode.
                val text = if (options.economical) {
                    "${options.height ?: 720}p"
                } else {
                    options.height?.let { "${it}p" }
                        ?: if (vipActive) "Automática" else "Automática · até 720p"
                }
                Text(
                    text = text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // The badge follows the saved economical flag, not the dialog's draft.
            if (options.economical) {
                Surface(shape = PlayXCorner, color = colors.primaryContainer) {
                    Row(
                        modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            PlayXIcons.Eco,
                            contentDescription = null,
                            modifier = Modifier.size(7.dp),
                            tint = colors.onPrimaryContainer,
                        )
                        Text(
                            " ECONÔMICO",
                            color = colors.onPrimaryContainer,
                            fontSize = 4.5.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 0.sp,
                        )
                    }
                }
            }
            Icon(
                PlayXIcons.ChevronDown,
                contentDescription = "Escolher qualidade",
                modifier = Modifier
                    .padding(start = 10.dp)
                    .size(18.dp),
                tint = colors.primary,
            )
        }
    }
    // The dialog is composed only while open. Its onSelect runs the caller's callback first and
    // then closes, so the caller receives the choice before the dialog leaves composition.
    if (open.value) {
        VideoQualityDialog(
            options = options,
            resolutions = resolutions,
            onSelect = {
                onSelect(it)
                open.value = false
            },
            onDismiss = { open.value = false },
        )
    }
}

@Composable
private fun VideoQualityDialog(
    options: MediaOptions,
    resolutions: List<Int>,
    onSelect: (MediaOptions) -> Unit,
    onDismiss: () -> Unit,
) {
    val vipActive = LocalVipActive.current
    val showVip = LocalShowVip.current
    // Draft of the mode toggle, seeded from options when the dialog first composes. Switching tabs
    // changes only this draft. Because remember has no key, a new options value arriving while the
    // dialog is open does not reset it.
    val economicalDraft = remember { mutableStateOf(options.economical) }
    val colors = MaterialTheme.colorScheme
    // Economical mode offers a fixed pair of heights. Standard mode merges the offered resolutions
    // with the saved height, so a saved value missing from the list still appears. It then drops
    // zero, negative and duplicate values and sorts highest first. For example, resolutions [720,
    // 1080, 720, 0] with saved height 480 give [1080, 720, 480].
    val source = if (economicalDraft.value) {
        listOf(480, 720)
    } else {
        (resolutions + listOfNotNull(options.height))
            .filter { it > 0 }
            .distinct()
            .sortedDescending()
    }
    // A null entry stands for automatic and is prepended only in standard mode, giving [null,
    // 1080, 720, 480] for the example above. Economical mode therefore always requires an explicit
    // height.
    val heightChoices = (if (economicalDraft.value) source else listOf(null) + source)
    MusicPanel(
        title = "Qualidade",
        icon = PlayXIcons.Video,
        onDismiss = onDismiss,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("videoQualityDialog"),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Index 1 means economical. The tab only flips the draft, which recomputes the choices
            // and tiles on the next composition.
            ChoiceGroup(
                labels = listOf("Padrão", "Econômico"),
                selectedIndex = if (economicalDraft.value) 1 else 0,
                onSelect = { economicalDraft.value = it == 1 },
                icons = listOf(PlayXIcons.Video, PlayXIcons.Eco),
                selectionRole = Role.Tab,
            )
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    "Escolha a resolução",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                if (economicalDraft.value) {
                    Text(
                        "Arquivos mais leves · até 30 fps",
                        color = colors.onSurfaceVariant,
                        fontSize = 11.sp,
                        lineHeight = 15.sp,
                    )
                }
            }
            // selectableGroup lets accessibility services treat the tiles below as a single radio
            // group.
            Column(
                modifier = Modifier.selectableGroup(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Choices are laid out three per row, so four choices give a row of three and a
                // row of one.
                heightChoices.chunked(3).forEach { row ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A tile counts as selected only when the draft mode matches the saved
                        // mode and its height equals the saved height. After switching tabs, no
                        // tile is highlighted until one is picked. Null equals null, so the
                        // automatic tile is selected when the saved height is null in standard
                        // mode.
                        row.forEach { height ->
                            val selected = options.economical == economicalDraft.value &&
                                options.height == height
                            // Without VIP, heights above 720 are locked. The automatic tile counts
                            // as 0 and is never locked. A locked tile is never drawn as selected,
                            // even if it matches the saved options, and tapping it calls showVip
                            // without changing the options.
                            val tileLocked = !vipActive && (height ?: 0) > 720
                            QualityTile(
                                height = height,
                                selected = selected && !tileLocked,
                                modifier = Modifier.weight(1f),
                                locked = tileLocked,
                                onClick = {
                                    if (tileLocked) showVip() else onSelect(
                                        options.copy(
                                            height = height,
                                            economical = economicalDraft.value,
                                        ),
                                    )
                                },
                            )
                        }
                        // Pads a short last row with empty weighted spacers so its tiles keep the
                        // same width as tiles in full rows. For example, a row of one tile gets
                        // two spacers.
                        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}

@Composable
private fun QualityTile(
    height: Int?,
    selected: Boolean,
    modifier: Modifier,
    locked: Boolean,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // The automatic tile (null height) is labelled by VIP status, matching the field's summary
    // wording. Any other height reads like "1080p".
    val label = height?.let { "${it}p" }
        ?: if (LocalVipActive.current) "Auto" else "Até 720p"
    // Shared by the icon and the screen sketch so both contrast with the filled primary background
    // when the tile is selected.
    val tint = if (selected) colors.onPrimary else colors.primary
    // Each tile acts as a radio button inside the dialog's selectable group. The test tag uses the
    // height, or "auto" for null, giving tags such as quality-1080 or quality-auto.
    Surface(
        modifier = modifier
            .selectable(
                selected = selected,
                role = Role.RadioButton,
                onClick = onClick,
            )
            .testTag("quality-${height ?: "auto"}"),
        shape = PlayXCorner,
        color = colors.surface,
        shadowElevation = if (selected) 3.dp else 0.dp,
        border = BorderStroke(
            1.dp,
            if (selected) colors.primary else colors.outlineVariant,
        ),
    ) {
        Box(
            modifier = Modifier
                .heightIn(min = 64.dp)
                .background(
                    Brush.linearGradient(
                        colors = if (selected) {
                            // A selected tile gets a solid primary fill with a slight fade.
                            // Unselected tiles fade from a translucent surfaceVariant to the plain
                            // surface.
                            listOf(colors.primary, colors.primary.copy(alpha = 0.85f))
                        } else {
                            listOf(
                                colors.surfaceVariant.copy(alpha = 0.45f),
                                colors.surface,
                            )
                        },
                    ),
                )
                .padding(horizontal = 8.dp, vertical = 9.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(7.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The automatic choice shows an icon instead of the screen sketch, since it has no
                // height to draw.
                if (height == null) {
                    Icon(
                        PlayXIcons.Refresh,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = tint,
                    )
                } else {
                    // Draws a small screen outline filled with a dot grid whose column count grows
                    // with the height.
                    Canvas(modifier = Modifier.width(34.dp).height(22.dp)) {
                        val strokeWidth = 1.dp.toPx()
                        val cornerRadius = 3.dp.toPx()
                        drawRoundRect(
                            color = tint.copy(alpha = 0.1f),
                            cornerRadius = CornerRadius(cornerRadius, cornerRadius),
                        )
                        // The outline is inset by one stroke width on each side, which keeps the
                        // stroke inside the canvas bounds.
                        drawRoundRect(
                            color = tint.copy(alpha = 0.6f),
                            topLeft = Offset(strokeWidth, strokeWidth),
                            size = Size(
                                width = size.width - strokeWidth * 2,
                                height = size.height - strokeWidth * 2,
                            ),
                            cornerRadius = CornerRadius(cornerRadius, cornerRadius),
                            style = Stroke(width = 1.dp.toPx()),
                        )
                        // Column count steps up at 720, 1080 and 2160. For example, 1440 gives 6
                        // columns and 480 gives 3.
                        val dotColumns = when {
                            height >= 2160 -> 8
                            height >= 1080 -> 6
                            height >= 720 -> 5
                            else -> 3
                        }
                        // The grid leaves a 4dp margin on each side and centres each dot in its
                        // slot, with the three rows at one, two and three quarters of the height.
                        // On the 34dp canvas with 5 columns, each slot is 26 / 5 = 5.2dp wide, so
                        // the first dot centre sits at 4 + 2.6 = 6.6dp.
                        val horizontalStep = (size.width - 8.dp.toPx()) / dotColumns
                        repeat(3) { row ->
                            repeat(dotColumns) { column ->
                                drawCircle(
                                    color = tint.copy(alpha = 0.5f),
                                    radius = 0.6f.dp.toPx(),
                                    center = Offset(
                                        x = 4.dp.toPx() + horizontalStep * (column + 0.5f),
                                        y = size.height * (row + 1) / 4f,
                                    ),
                                )
                            }
                        }
                    }
                }
                // Kept to one line so a long automatic label is cut with an ellipsis instead of
                // making the tile taller.
                Text(
                    text = label,
                    fontSize = 14.sp,
                    color = if (selected) colors.onPrimary else colors.onSurface,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The lock badge and the check mark share the top-end corner and are never shown
            // together. The caller already passes selected = false for locked tiles, so the check
            // never appears on them.
            if (locked) {
                VipBadge(Modifier.align(Alignment.TopEnd), true)
            } else if (selected) {
                Surface(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(14.dp),
                    shape = PlayXCorner,
                    color = colors.onPrimary.copy(alpha = 0.16f),
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(
                            PlayXIcons.Check,
                            contentDescription = null,
                            modifier = Modifier.size(10.dp),
                            tint = colors.onPrimary,
                        )
                    }
                }
            }
        }
    }
}
