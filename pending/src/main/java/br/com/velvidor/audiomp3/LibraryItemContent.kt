package br.com.velvidor.audiomp3

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.testTag

/**
 * Renders one library row, reading state objects at composition so playback and favorite changes
 * recompose the row.
 */
private class LibraryItemContent(
    private val items: List<LibraryItem>,
    private val selecting: Boolean,
    private val selectedUris: Set<String>,
    private val deleting: Boolean,
    private val onToggle: (LibraryItem) -> Unit,
    private val playback: PlaybackViewModel,
    private val displayed: List<LibraryItem>,
    private val focus: FocusManager,
    private val onBeginSelection: (LibraryItem) -> Unit,
    private val musicState: State<MusicLibraryState>,
    private val currentPlaybackState: State<Pair<String?, Boolean>>,
    private val viewState: MutableIntState,
    private val recoveryUriState: MutableState<String?>,
    private val recoverFile: ManagedActivityResultLauncher<Array<String>, android.net.Uri?>,
    private val selectedPlaylist: MusicPlaylist?,
    private val onShare: (LibraryItem) -> Unit,
    private val extractionEnabled: Boolean,
    private val onExtract: (LibraryItem) -> Unit,
    private val onDelete: (LibraryItem) -> Unit,
    private val recoveringState: MutableState<String?>,
    private val addTargetsState: MutableState<LibraryAddPlaylistRequest?>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Each row starts collapsed, and the flag is not keyed on item.
        val expanded = remember { mutableStateOf(false) }
        val favorite = musicState.value.favorites.contains(item.uri)
        // The first value of the pair is compared as the current item's URI.
        val isCurrent = item.uri == currentPlaybackState.value.first
        val playbackStatus = if (isCurrent) {
            // The second value picks between "Reproduzindo" and "No tocador"; rows that are not
            // current get no status.
            if (currentPlaybackState.value.second) "Reproduzindo" else "No tocador"
        } else null
        // The third argument is !deleting, so it is false while a deletion is running.
        LibrarySelectionCard(
            selecting,
            selectedUris.contains(item.uri),
            !deleting,
            item.title,
            remember(selecting, onToggle, item, playback, displayed) {
                // Keys include displayed and playback, so the toggle action is rebuilt whenever
                // the shown list or player changes, not only the item.
                toggleSelectionAction(selecting, onToggle, item, playback, displayed)
            },
            remember(focus, onBeginSelection, item) {
                // The long-press action is rebuilt only when focus, the callback or the item
                // changes.
                beginSelectionAction(focus, onBeginSelection, item)
            },
            Modifier.testTag("library-item-${item.uri}"),
            playbackStatus,
            {
                // The card body gets the full selection and playback state plus the row's own
                // expanded flag, which stays local to this row.
                LibrarySelectionCardContent(
                    selecting,
                    selectedUris,
                    item,
                    onToggle,
                    deleting,
                    isCurrent,
                    playbackStatus,
                    currentPlaybackState,
                    viewState,
                    musicState,
                    favorite,
                    playback,
                    expanded,
                    recoveryUriState,
                    recoverFile,
                    selectedPlaylist,
                    onShare,
                    extractionEnabled,
                    onExtract,
                    onDelete,
                    recoveringState,
                    addTargetsState
                )
            }
        )
    }
}
