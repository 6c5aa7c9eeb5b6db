package br.com.velvidor.audiomp3

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class GroupItemContent(
    private val items: List<Pair<String, List<LibraryItem>>>,
    private val groupState: MutableState<String?>,
    private val searchTextState: MutableState<String>,
    private val viewState: MutableIntState
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Each entry pairs a group title with the items in that group.
        val entry = items[index]
        val (group, groupedItems) = entry
        MusicGroupRow(
            title = group,
            subtitle = "${groupedItems.size} arquivos",
            icon = if (viewState.intValue == 7) PlayXIcons.folder else PlayXIcons.music,
            onClick = remember(groupState, entry, searchTextState) {
                GroupRowClickAction(entry, groupState, searchTextState)
            }
        )
    }
}
