package br.com.velvidor.audiomp3

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

@Composable
fun LibraryFilterSwitch(
    selected: Int,
    onSelect: (Int) -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // Order must match the icons list; the index is what onSelect receives and what the
    // libraryFilter test tags end with.
    val labels = listOf("Todos", "Áudio", "Vídeo")
    // Tapping the already selected index is ignored, so onSelect fires only on a change.
    ChoiceGroup(
        labels = labels,
        selectedIndex = selected,
        onSelect = { index ->
            if (selected != index) onSelect(index)
        },
        modifier = modifier.semantics { contentDescription = "Filtrar biblioteca" },
        enabled = enabled,
        icons = listOf(PlayXIcons.allMedia, PlayXIcons.audioWaveform, PlayXIcons.video),
        testTagFactory = { index -> Modifier.testTag("libraryFilter$index") },
    )
}
