package br.com.velvidor.audiomp3

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Header of the library list: file count, the menu button with its dropdown,
// and the two action buttons below.
@Composable
private fun LazyItemScope.MusicLibraryListHeader(
    bottomPadding: Dp,
    items: List<LibraryItem>,
    statusState: MutableIntState,
    menuDisabled: Boolean,
    menuExpanded: MutableState<Boolean>,
    menuSelection: MutableIntState,
    viewModel: PlaybackViewModel
) {
    Column(
        modifier = Modifier.padding(bottom = bottomPadding),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight takes the leftover width, pushing the menu button to the row's end.
            Text(
                text = "${items.size} arquivos",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp
            )
            // Status values 2..4 hide the menu button.
            if (statusState.intValue !in 2..4) {
                // The Box anchors the DropdownMenu to the button, so the menu opens where the
                // button sits.
                Box {
                    TextButton(
                        onClick = { menuExpanded.value = true },
                        enabled = !menuDisabled && statusState.intValue !in 2..4,
                        shape = playXCorner
                    ) {
                        MenuButtonLabel()
                    }
                    // Visibility lives in the caller's state: the button sets it, dismissal clears
                    // it, and the menu items get the same state and selection.
                    DropdownMenu(
                        expanded = menuExpanded.value,
                        onDismissRequest = { menuExpanded.value = false },
                        shape = playXCorner,
                        tonalElevation = 0.dp
                    ) {
                        LibraryMenuItems(menuSelection, menuExpanded)
                    }
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Enabled only when at least one item is available, so an empty list or one with every
            // item unavailable disables both actions. The count above still includes unavailable
            // items.
            Surface(
                onClick = { onPrimaryLibraryAction(items, viewModel) },
                modifier = Modifier.weight(1f),
                enabled = items.any { it.available },
                shape = playXCorner,
                color = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary
            ) {
                PrimaryActionLabel()
            }
            // The 48dp minimum keeps the touch target height, and the 8dp horizontal padding
            // replaces the default so the label fits in half the row.
            OutlinedButton(
                onClick = { onSecondaryLibraryAction(viewModel, items) },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp),
                enabled = items.any { it.available },
                shape = playXCorner,
                contentPadding = PaddingValues(horizontal = 8.dp)
            ) {
                SecondaryActionLabel()
            }
        }
    }
}
