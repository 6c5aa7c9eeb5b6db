/*
 * Draws a segmented choice control: a rounded container laid out as a grid of equally wide cells,
 * with one highlight surface that slides behind the selected cell. The caller owns the selection.
 * selectedIndex is only read here, and a tap reports through onSelect, or through the LocalShowVip
 * action when vipLocked marks that cell. The grid size comes from labels.size and columns. The
 * highlight's position is the selected cell's column and row multiplied by cell width and height,
 * animated over 220 ms. Each cell uses one of three layouts: icon only, icon above label, or icon
 * beside label.
 */
package br.com.velvidor.audiomp3

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * icons is matched to labels by index, and a missing icon just leaves that slot empty.
 * itemModifier, vipLocked and itemEnabled are called once per cell, with the cell index, on every
 * recomposition.
 */
@Composable
internal fun ChoiceGroup(
    labels: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icons: List<ImageVector> = emptyList(),
    stackedIcons: Boolean = false,
    columns: Int = labels.size,
    selectionRole: Role = Role.RadioButton,
    itemModifier: (Int) -> Modifier = { Modifier },
    minimumCellHeight: Dp? = null,
    selectionInset: Dp = 2.dp,
    containerColor: Color? = null,
    vipLocked: (Int) -> Boolean = { false },
    iconOnly: Boolean = false,
    itemEnabled: (Int) -> Boolean = { true }
) {
    // Returning early also matters for the clamps below: with no labels, coerceIn(1, 0) and
    // coerceIn over an empty range would throw.
    if (labels.isEmpty()) return
    val showVip = LocalShowVip.current
    // This keeps the column count between 1 and the label count. For example, columns = 0 becomes
    // 1, and columns = 10 with 4 labels becomes 4.
    val columnCount = columns.coerceIn(1, labels.size)
    // Ceiling division gives the number of rows. For example, 5 labels in 2 columns gives (5 + 1)
    // / 2 = 3 rows.
    val rowCount = (labels.size + columnCount - 1) / columnCount
    val defaultHeight = if (stackedIcons) 64.dp else 48.dp
    // Cells grow with the system font scale but never shrink below the base height. A 48 dp cell
    // at fontScale 1.3 becomes 62.4 dp, while fontScale 0.85 leaves it at 48 dp.
    val cellHeight = (minimumCellHeight ?: defaultHeight) *
        LocalDensity.current.fontScale.coerceAtLeast(1f)
    val selectionVisible by animateFloatAsState(
        targetValue = if (selectedIndex in labels.indices) 1f else 0f,
        animationSpec = tween(180),
        label = "choiceVisibility"
    )
    // When the whole group is disabled, it is drawn at 0.45 alpha. Per-cell dimming below avoids
    // stacking a second 0.45 on top of this.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .alpha(if (enabled) 1f else 0.45f),
        shape = PlayXCorner,
        color = containerColor ?: MaterialTheme.colorScheme.surface,
        border = ThemeControlBorder
    ) {
        // Padding is applied before the constraints are measured, so maxWidth is the inner width
        // shared by the highlight and the rows. selectableGroup lets accessibility services treat
        // the cells as one set of choices.
        BoxWithConstraints(
            modifier = Modifier
                .padding(4.dp)
                .selectableGroup()
        ) {
            // Every cell gets the same width. For example, 300 dp of inner width in 3 columns
            // gives 100 dp cells, which matches the weight(1f) rows.
            val cellWidth = maxWidth / columnCount
            // Clamping gives the highlight a valid cell even when nothing is selected. An index of
            // -1 maps to cell 0 while the highlight is invisible.
            val selectedCell = selectedIndex.coerceIn(labels.indices)
            // The column is the index modulo the column count. For index 4 in 3 columns, the
            // column is 1, so the target x is 1 × cellWidth.
            val selectedX by animateDpAsState(
                targetValue = cellWidth * (selectedCell % columnCount),
                animationSpec = tween(220),
                label = "choiceHorizontal"
            )
            // The row is the index divided by the column count. For index 4 in 3 columns, the row
            // is 1, so the target y is one cellHeight.
            val selectedY by animateDpAsState(
                targetValue = cellHeight * (selectedCell / columnCount),
                animationSpec = tween(220),
                label = "choiceVertical"
            )
            // The highlight is drawn before the Column so it sits underneath the transparent
            // cells. The lambda form of offset reads the animated values during layout.
            // selectionInset shrinks the highlight inside its cell.
            Surface(
                modifier = Modifier
                    .offset { IntOffset(selectedX.roundToPx(), selectedY.roundToPx()) }
                    .width(cellWidth)
                    .height(cellHeight)
                    .padding(selectionInset)
                    .graphicsLayer { alpha = selectionVisible },
                shape = PlayXCorner,
                color = MaterialTheme.colorScheme.primaryContainer,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.35f)),
                shadowElevation = 2.dp
            ) {}
            // Each row is exactly cellHeight tall, so the grid lines up with the y steps used by
            // the highlight.
            Column {
                repeat(rowCount) { row ->
                    Row(Modifier.fillMaxWidth()) {
                        repeat(columnCount) { column ->
                            val index = row * columnCount + column
                            if (index < labels.size) {
                                val locked = vipLocked(index)
                                val cellEnabled = itemEnabled(index)
                                // A locked cell never shows as selected, even if selectedIndex
                                // points at it. The sliding highlight ignores the lock, though,
                                // and still moves to that cell.
                                val isSelected = !locked && selectedIndex == index
                                // The tint goes to primary for the selected cell and to
                                // onSurfaceVariant for the others. The label includes the index,
                                // so each cell's animation is tracked separately.
                                val contentColor by animateColorAsState(
                                    targetValue = if (isSelected) {
                                        MaterialTheme.colorScheme.primary
                                    } else {
                                        MaterialTheme.colorScheme.onSurfaceVariant
                                    },
                                    animationSpec = tween(180),
                                    label = "choiceTint$index"
                                )
                                // A tap on a locked cell opens the VIP prompt instead of calling
                                // onSelect. A disabled cell is dimmed only while the group itself
                                // is enabled, which avoids applying a second 0.45 alpha.
                                // itemModifier is chained after the built-in size, padding and
                                // alpha.
                                Surface(
                                    onClick = { if (locked) showVip() else onSelect(index) },
                                    modifier = Modifier
                                        .weight(1f)
                                        .height(cellHeight)
                                        .padding(2.dp)
                                        .alpha(if (!cellEnabled && enabled) 0.45f else 1f)
                                        .then(itemModifier(index))
                                        .semantics(mergeDescendants = false) {
                                            // With the Button role, no selected state is reported.
                                            // Other roles, such as RadioButton or Tab, report
                                            // whether the cell is selected.
                                            if (selectionRole != Role.Button) this.selected = isSelected
                                            role = selectionRole
                                        },
                                    enabled = enabled && cellEnabled,
                                    shape = PlayXCorner,
                                    color = Color.Transparent
                                ) {
                                    // No text is shown in icon-only mode, so the label becomes the
                                    // icon's content description. A locked cell shows the VIP
                                    // badge in place of its icon.
                                    if (iconOnly) {
                                        Box(
                                            modifier = Modifier.fillMaxSize(),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            if (locked) VipBadge(Modifier, true) else icons.getOrNull(index)?.let {
                                                Icon(
                                                    imageVector = it,
                                                    contentDescription = labels[index],
                                                    modifier = Modifier.size(20.dp),
                                                    tint = contentColor
                                                )
                                            }
                                        }
                                    } else if (stackedIcons) {
                                        // Stacked mode uses the taller 64 dp default height to fit
                                        // the icon above the label.
                                        Column(
                                            modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
                                            verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
                                            horizontalAlignment = Alignment.CenterHorizontally
                                        ) {
                                            if (locked) {
                                                VipBadge(Modifier, true)
                                            } else {
                                                icons.getOrNull(index)?.let {
                                                    Icon(
                                                        imageVector = it,
                                                        contentDescription = null,
                                                        modifier = Modifier.size(20.dp),
                                                        tint = contentColor
                                                    )
                                                }
                                            }
                                            // The label repeats the cell's tint so text and icon
                                            // change colour together.
                                            Text(
                                                text = labels[index],
                                                color = contentColor,
                                                fontSize = 13.sp,
                                                fontWeight = FontWeight.SemiBold,
                                                textAlign = TextAlign.Center
                                            )
                                        }
                                    } else {
                                        // The inline layout keeps the icon (or VIP badge) and the
                                        // label centred as one group.
                                        Row(
                                            modifier = Modifier.padding(horizontal = 4.dp),
                                            horizontalArrangement = Arrangement.Center,
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            if (locked) {
                                                VipBadge(Modifier, true)
                                                Spacer(Modifier.width(4.dp))
                                            } else {
                                                // The gap is added only when an icon exists, so
                                                // cells without an icon keep their text centred.
                                                icons.getOrNull(index)?.let {
                                                    Icon(
                                                        imageVector = it,
                                                        contentDescription = null,
                                                        modifier = Modifier.size(18.dp),
                                                        tint = contentColor
                                                    )
                                                    Spacer(Modifier.width(6.dp))
                                                }
                                            }
                                            Text(
                                                text = labels[index],
                                                color = contentColor,
                                                fontSize = 13.sp,
                                                fontWeight = FontWeight.SemiBold,
                                                textAlign = TextAlign.Center
                                            )
                                        }
                                    }
                                }
                            } else {
                                // Empty filler cells keep the last row's cells at full cell width.
                                // For example, 5 labels in 3 columns adds one filler in the second
                                // row.
                                Spacer(Modifier.weight(1f).height(cellHeight))
                            }
                        }
                    }
                }
            }
        }
    }
}
