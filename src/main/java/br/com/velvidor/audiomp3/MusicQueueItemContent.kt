/*
 * Renders one row of the queue manager: artwork, title and artist, a play button, and a control
 * bar whose actions call the PlaybackViewModel with this row's queue index. The current row also
 * shows a spectrum and a restart/previous button, while other rows get a play-next button instead.
 * Favorite state is read from libraryState, and drag reordering runs through QueueReorderHandle.
 * Snackbars are launched in the caller's scope, so they outlive the click handler, and removal
 * offers an undo.
 */
package br.com.velvidor.audiomp3

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * index is used both as the argument to every queue command and to enable the move buttons against
 * uiState.queue, so it should be this item's position in that queue.
 */
@Composable
internal fun QueueManagerItem(
    item: LibraryItem,
    index: Int,
    current: Boolean,
    playbackViewModel: PlaybackViewModel,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    uiState: QueueUiState,
    tabVisible: Boolean,
    lifecycleState: Lifecycle.State,
    clearRequested: Boolean,
    playlistTargets: List<LibraryItem>?,
    dragState: QueueReorderState,
    latestState: State<QueueUiState>,
    libraryState: MusicLibraryState
) {
    Column(Modifier.padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            MediaArtwork(item, Modifier.size(56.dp).testTag("queueArtwork${item.uri}"))
            Spacer(Modifier.width(10.dp))
            // A blank artist falls back to the format name, so the metadata line is never empty.
            Column(Modifier.weight(1f)) { Text(item.title, fontWeight = FontWeight.Bold, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis); SmallMetadata(item.artist.ifBlank { item.format.name }) }
            // The snackbar is launched right after playQueueIndex returns and does not wait for
            // playback to start or check that it did.
            IconButton(
                onClick = {
                    playbackViewModel.playQueueIndex(index)
                    scope.launch { snackbarHostState.showSnackbar("Reproduzindo agora") }
                }
            ) { Icon(Icons.Default.PlayArrow, contentDescription = "Reproduzir ${item.title}") }
        }

        // The spectrum only animates while the dialog is visible, resumed and no other sheet covers it
        if (current) QueuePlayingSpectrum(playbackViewModel.audioVisualization, Modifier.fillMaxWidth().padding(top = 6.dp).height(24.dp), uiState.playing, tabVisible && lifecycleState.isAtLeast(Lifecycle.State.RESUMED) && !clearRequested && playlistTargets == null, item.uri)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The current row steps back with previous(), and any other row calls playNext(index);
            // both are disabled when the item is unavailable.
            IconButton(onClick = {
                if (current) {
                    playbackViewModel.previous()
                } else {
                    playbackViewModel.playNext(index)
                }
            }, enabled = item.available, modifier = Modifier.width(56.dp)) {
                if (current) {
                    // Only the description changes with the playing state; the icon is the same
                    // either way.
                    Icon(Icons.Default.Refresh, contentDescription = if (uiState.playing) "Anterior" else "Reiniciar ${item.title}")
                } else {
                    Icon(Icons.Default.Add, contentDescription = "Reproduzir ${item.title} depois da faixa atual")
                }
            }
            // The queue is read from latestState inside the callback, so a drop is applied to the
            // queue as it stands when the drag ends, not to the one captured when this row was
            // composed.
            QueueReorderHandle(item.uri, dragState, item.title) { from, to -> playbackViewModel.reorderQueue(latestState.value.queue, from, to) }
            Spacer(Modifier.weight(1f))
            // The new checked value is ignored; toggleFavorite flips the state, and the icon
            // follows libraryState.favorites on the next recomposition.
            IconToggleButton(checked = item.uri in libraryState.favorites, onCheckedChange = { playbackViewModel.toggleFavorite(item.uri) }) { if (item.uri in libraryState.favorites) Icon(Icons.Default.Favorite, "Remover favorito") else Icon(Icons.Default.FavoriteBorder, "Favoritar") }
            // With a queue of 3, index 0 disables the up button and index 2 disables the down
            // button below.
            IconButton(enabled = index > 0, onClick = { playbackViewModel.moveQueueItemUp(index) }) { Icon(Icons.Default.KeyboardArrowUp, contentDescription = "Mover ${item.title} para cima") }
            IconButton(enabled = index < uiState.queue.lastIndex, onClick = { playbackViewModel.moveQueueItemDown(index) }) { Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Mover ${item.title} para baixo") }
            // Removal can be undone from the snackbar; the undo puts the item back near its old slot.
            IconButton(onClick = {
                playbackViewModel.removeQueueItem(index)?.let { removal ->
                    scope.launch {
                        // showSnackbar suspends until the snackbar is dismissed or its action is
                        // tapped, and only a tap on "Desfazer" restores the item. A null removal
                        // result shows no snackbar.
                        if (snackbarHostState.showSnackbar("Removido da fila", "Desfazer") == SnackbarResult.ActionPerformed) {
                            playbackViewModel.undoQueueRemoval(removal)
                        }
                    }
                }
            }, modifier = Modifier.testTag("queueRemove${item.uri}")) { Icon(Icons.Default.Close, contentDescription = "Remover ${item.title} da fila") }
        }
    }
}
