package br.com.velvidor.audiomp3

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This file holds one section of the MusicLibraryScreen pieces: the search field
// callbacks, the library filter row, the playlist header row with its actions,
// the create playlist action and two item key selectors.

fun updateSearchQuery(searchQuery: MutableState<String>, query: String) {
    searchQuery.value = query
}

@Composable
fun clearSearchButton(searchQuery: MutableState<String>) {
    // Shown only for a non-empty query; clearing to "" hides the button on the next composition.
    if (searchQuery.value.isNotEmpty()) {
        IconButton(onClick = { searchQuery.value = "" }) {
            Icon(Icons.Filled.Clear, contentDescription = "Limpar busca")
        }
    }
}

/**
 * The receiver lets this be called directly inside keyboard action lambdas.
 */
fun KeyboardActionScope.clearFocusOnAction(
    focusManager: FocusManager,
) {
    focusManager.clearFocus()
}

fun LazyListScope.filtersInlineItem(
    selectedFilterIndex: MutableIntState,
    filtersHidden: Boolean,
    bottomPadding: Dp,
) {
    item {
        LibraryFilterSwitch(
            selectedIndex = selectedFilterIndex.intValue,
            onSelected = { selectedFilterIndex.intValue = it },
            isVisible = !filtersHidden,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = bottomPadding)
                .testTag("libraryFilters")
        )
    }
}

fun LazyListScope.playlistInlineItem(
    bottomPadding: Dp,
    playlistNameDraft: MutableState<String?>,
    currentPlaylist: MusicPlaylist?,
    selectedTab: MutableIntState,
    createPlaylistDialogVisible: MutableState<Boolean>,
    addToPlaylistPickerVisible: MutableState<Boolean>,
    playlistMenuVisible: MutableState<Boolean>,
) {
    item {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = bottomPadding)
                .padding(horizontal = 0.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Back only nulls the draft, so the title still shows currentPlaylist's name if one is
            // set.
            IconButton(onClick = { playlistNameDraft.value = null }) {
                Icon(PlayXIcons.back, contentDescription = "Voltar", tint = PlayXTokens.Gray900)
            }
            Text(
                text = currentPlaylist?.name ?: playlistNameDraft.value.orEmpty(),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            // The add and menu actions appear only while selectedTab holds 2; other tabs show just
            // back and the title.
            if (selectedTab.intValue == 2) {
                IconButton(onClick = { createPlaylistDialogVisible.value = true; addToPlaylistPickerVisible.value = true }) {
                    Icon(PlayXIcons.add, contentDescription = "Nova playlist", tint = PlayXTokens.Gray900)
                }
                IconButton({ playlistMenuVisible.value = true }) {
                    Box {
                        Icon(PlayXIcons.moreVert, contentDescription = "Ações da playlist", tint = PlayXTokens.Gray900)
                    }
                }
            }
        }
    }
}

fun LazyListScope.createPlaylistInlineAction(
    createPlaylistDialogVisible: MutableState<Boolean>,
    addToPlaylistPickerVisible: MutableState<Boolean>,
) {
    item {
        GradientAction(
            text = "Criar playlist",
            icon = PlayXIcons.add,
            onClick = { createPlaylistDialogVisible.value = false; addToPlaylistPickerVisible.value = true }
        )
    }
}

/**
 * Keys come from the first element only, so two entries sharing a first value give duplicate lazy
 * list keys, which Compose rejects.
 */
fun pairKey(entry: Pair<Any, Any?>): Any = entry.first

/**
 * Ids must be unique within the list for the same reason.
 */
fun playlistKey(playlist: MusicPlaylist): Any = playlist.id
