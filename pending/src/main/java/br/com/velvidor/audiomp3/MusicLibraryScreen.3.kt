package br.com.velvidor.audiomp3

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector

// This part holds the sort menu items, the playlist actions, the list helpers and the
// music group row of the library screen. It uses these members declared in the other parts:
// fun selectedTab(state: MutableIntState): Int
// fun setSelectedTab(state: MutableIntState, value: Int)
// fun selectedSort(state: MutableIntState): Int
// fun setSelectedSort(state: MutableIntState, value: Int)
// fun setCreateOpen(state: MutableState<Boolean>, value: Boolean)
// fun setSortMenuOpen(state: MutableState<Boolean>, value: Boolean)
// fun setRenameOpen(state: MutableState<Boolean>, value: Boolean)
// fun setOptionsOpen(state: MutableState<Boolean>, value: Boolean)
// fun isRenaming(state: MutableState<Boolean>): Boolean
// fun setDeleteOpen(state: MutableState<Boolean>, value: Boolean)
// fun setPendingName(state: MutableState<String?>, value: String?)
// fun setFilterText(state: MutableState<String>, value: String)
// fun setPendingItems(state: MutableState<List<LibraryItem>?>, items: List<LibraryItem>?)
// @Composable fun musicGroupRowContent(vector: ImageVector, title: String, subtitle: String)
// @Composable fun MusicEmpty(title: String)

private fun openSortMenu(
    sortMenuOpen: MutableState<Boolean>
) = setSortMenuOpen(sortMenuOpen, true)

private fun closeSortMenu(
    sortMenuOpen: MutableState<Boolean>
) = setSortMenuOpen(sortMenuOpen, false)

@Composable
private fun ColumnScope.sortMenuItems(
    selectedSort: MutableIntState,
    sortMenuOpen: MutableState<Boolean>
) {
    // The list position is what gets stored as the sort value, so 0 is Recentes and 4 is Tamanho;
    // reordering or inserting labels changes what every stored value means.
    listOf("Recentes", "Nome", "Artista", "Duração", "Tamanho").forEachIndexed { index, label ->
        DropdownMenuItem(
            text = { Text(label) },
            onClick = { setSelectedSort(selectedSort, index); setSortMenuOpen(sortMenuOpen, false) },
            leadingIcon = { if (selectedSort(selectedSort) == index) Icon(PlayXIcons.check, contentDescription = null) }
        )
    }
}

private fun playFirstAvailable(
    items: List<LibraryItem>,
    playbackViewModel: PlaybackViewModel
) {
    // The whole list becomes the queue, starting at the first available item; if the list is empty
    // or nothing is available, nothing plays.
    items.firstOrNull { it.available }?.let { playbackViewModel.play(it, items) }
}

private fun enqueueAll(
    playbackViewModel: PlaybackViewModel,
    items: List<LibraryItem>
) = playbackViewModel.enqueue(items)

@Composable
private fun LazyItemScope.emptyItem(selectedTab: MutableIntState) {
    // Tab 1 shows the favorites message; every other tab shows the files message.
    MusicEmpty(if (selectedTab(selectedTab) == 1) "Nenhum favorito" else "Nenhum arquivo")
}

/**
 * The uri alone is the key, so two items with the same uri would share a key.
 */
private fun libraryItemKey(item: LibraryItem) = item.uri

private fun currentFlag(state: MutableState<Boolean>) = state.value

private fun updateFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun applySelection(
    selectedTab: MutableIntState,
    pendingCreateName: MutableState<String?>,
    filterText: MutableState<String>,
    createPlaylistOpen: MutableState<Boolean>,
    value: Int,
    onSelectionChanged: () -> Unit
) {
    // Switching tabs resets the pending name, the filter text and the create dialog before the
    // callback runs, so the callback sees the cleared state.
    setSelectedTab(selectedTab, value); setPendingName(pendingCreateName, null); setFilterText(filterText, ""); setCreateOpen(createPlaylistOpen, false); onSelectionChanged()
}

private fun closeCreateDialog(
    createPlaylistOpen: MutableState<Boolean>
) = setCreateOpen(createPlaylistOpen, false)

private fun closeRenameDialog(
    renamePlaylistOpen: MutableState<Boolean>
) = setRenameOpen(renamePlaylistOpen, false)

/**
 * Returns true only when the action succeeded: a rename with no selected playlist gives false, and
 * a create counts as done when it returns a non-null result.
 */
private fun savePlaylist(
    selectedPlaylist: MusicPlaylist?,
    musicViewModel: PlaybackViewModel,
    renamePlaylistOpen: MutableState<Boolean>,
    name: String
): Boolean = if (isRenaming(renamePlaylistOpen)) selectedPlaylist?.let { musicViewModel.music.renamePlaylist(it.id, name) } == true else musicViewModel.music.createPlaylist(name) != null

private fun closeOptions(
    playlistOptionsOpen: MutableState<Boolean>
) = setOptionsOpen(playlistOptionsOpen, false)

/**
 * Clears the pending name as well, so a name typed before the delete is not reused afterwards.
 */
private fun deletePlaylistAndClose(
    musicViewModel: PlaybackViewModel,
    playlist: MusicPlaylist,
    deletePlaylistOpen: MutableState<Boolean>,
    pendingCreateName: MutableState<String?>
) { musicViewModel.music.deletePlaylist(playlist.id); setDeleteOpen(deletePlaylistOpen, false); setPendingName(pendingCreateName, null) }

private fun closeDeleteDialog(
    deletePlaylistOpen: MutableState<Boolean>
) = setDeleteOpen(deletePlaylistOpen, false)

private fun clearPendingItems(
    pendingPlaylistItems: MutableState<List<LibraryItem>?>
) { setPendingItems(pendingPlaylistItems, null) }

@Composable
private fun MusicGroupRow(title: String, subtitle: String, icon: ImageVector, onClick: () -> Unit) {
    Surface(onClick = onClick, shape = PlayXCorner, color = MaterialTheme.colorScheme.surface, border = themeControlBorder) { musicGroupRowContent(icon, title, subtitle) }
}
