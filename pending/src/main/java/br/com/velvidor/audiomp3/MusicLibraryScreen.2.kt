package br.com.velvidor.audiomp3

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun createNullState2(): MutableState<String?> {
    return mutableStateOf<String?>(null)
}

private fun readPendingPath(state: MutableState<String?>): String? {
    return state.value
}

private fun createIntState3(): MutableIntState {
    return mutableIntStateOf(0)
}

private fun readIntValue2(state: MutableIntState): Int {
    return state.intValue
}

private fun createTextState(): MutableState<String> {
    return mutableStateOf("")
}

private fun createTextState2(): MutableState<String> {
    return mutableStateOf("")
}

private fun readFlag4(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag4(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag5(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag5(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag6(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag6(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLibraryItems2(state: MutableState<List<LibraryItem>>): List<LibraryItem> {
    return state.value
}

private fun createNullState(): MutableState<String?> {
    return mutableStateOf<String?>(null)
}

private fun readText(state: MutableState<String?>): String? {
    return state.value
}

private fun createIntState2(): MutableIntState {
    return mutableIntStateOf(0)
}

private fun createIntState(): MutableIntState {
    return mutableIntStateOf(0)
}

private fun readIntValue(state: MutableIntState): Int {
    return state.intValue
}

/**
 * The URI is null when nothing is current. The flag is taken from the same snapshot, so both
 * values match.
 */
private fun playbackPair(state: State<PlaybackState>): Pair<Uri?, Boolean> {
    val value = state.value
    return value.current?.uri to value.playing
}

private fun recoverFileAction(
    scope: CoroutineScope,
    pendingRecoveryPath: MutableState<String?>,
    isRecovering: MutableState<Boolean>,
    context: Context,
    playbackViewModel: PlaybackViewModel,
    snackbarHostState: SnackbarHostState,
    uri: Uri?
) {
    // The pending path is read and then cleared before the URI is checked, so a null URI (picker
    // dismissed) still drops the request instead of leaving it pending.
    val path = readPendingPath(pendingRecoveryPath)
    writePendingPath(pendingRecoveryPath, null)
    if (uri != null && path != null) {
        // The busy flag is raised before the coroutine starts so the UI locks at once. The finally
        // block below lowers it on success, on failure and on cancellation.
        writeFlag7(isRecovering, true)
        scope.launch {
            try {
                // Recovery touches storage and the database, so it runs on the IO dispatcher. The
                // snackbar and playback calls after it run back on the scope's own context.
                val recovered = withContext(Dispatchers.IO) {
                    recoverOrphanMp3FromDb(
                        context = context,
                        sourcePath = path,
                        targetTree = uri
                    )
                }
                if (recovered != null) {
                    snackbarHostState.showSnackbar("Arquivo recuperado!")
                    // If the recovered URI is already the current track, playback is paused first
                    // so that playFile starts it again.
                    if (PlaybackRepository.isCurrent(recovered.uri)) {
                        playbackViewModel.pause()
                    }
                    playbackViewModel.playFile(recovered)
                } else {
                    val msg: String = context.getString(R.string.msg_recovery_failed_if_empty)
                    // A blank string resource falls back to the built-in Portuguese message, so
                    // the snackbar never shows empty text.
                    val text = msg.ifBlank { "Não foi possível recuperar a música automaticamente." }
                    snackbarHostState.showSnackbar(text)
                }
            } catch (t: CancellationException) {
                throw t
            } finally {
                writeFlag7(isRecovering, false)
            }
        }
    }
}

private fun readFlag7(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag7(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun confirmOrClearAction(
    isConfirmation: Boolean,
    isBusy: Boolean,
    onConfirm: () -> Unit,
    onDismiss: MutableState<String?>
) {
    // A confirmation is ignored while busy, so a second tap during recovery does not start a
    // second job. Any other answer clears the pending path.
    if (isConfirmation) {
        if (!isBusy) {
            onConfirm()
        }
    } else {
        writeText(onDismiss, null)
    }
}

private fun readFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readQuery(state: MutableState<String>): String {
    return state.value
}

private fun writeFlag2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Mode 5 groups by artist, mode 6 by album and artist, any other mode by folder.
private fun groupKey(groupMode: MutableIntState, item: LibraryItem): String {
    return when (readGroupMode(groupMode)) {
        5 -> {
            val name = "Artista desconhecido"
            // A blank artist counts as missing, the same as null.
            item.artist?.let { if (it.isNotBlank()) it else null } ?: name
        }
        6 -> {
            val unknownAlbum = "Álbum desconhecido"
            val unknownArtist = "Artista desconhecido"
            // Example: album "Rock", artist "  " gives "Rock · Artista desconhecido".
            val album = item.album?.let { if (it.isNotBlank()) it else null } ?: unknownAlbum
            val artist = item.artist?.let { if (it.isNotBlank()) it else null } ?: unknownArtist
            "$album · $artist"
        }
        else -> {
            val folder = item.folder
            // A null or blank folder goes into one shared fallback group.
            if (folder.isNullOrBlank()) {
                "Pasta não identificada"
            } else {
                folder
            }
        }
    }
}

private fun readFlag2(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag3(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFolder(state: MutableState<String>): String {
    return state.value
}

private fun readGroupMode(state: MutableIntState): Int {
    return state.intValue
}

private fun readFlag3(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun readLibraryItems(state: MutableState<List<LibraryItem>>): List<LibraryItem> {
    return state.value
}

@Composable
private fun selectionBarContent(
    onClearSelection: () -> Unit,
    isBusy: Boolean,
    selected: List<LibraryItem>,
    all: List<LibraryItem>,
    onShare: (List<LibraryItem>) -> Unit,
    onDelete: (List<LibraryItem>) -> Unit,
    onToggle: (Set<LibraryItem>) -> Unit,
    toggled: Set<LibraryItem>,
    pending: MutableState<List<LibraryItem>>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .testTag("librarySelectionBar"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The close button is disabled while busy, so the selection cannot be cleared
        // mid-operation.
        IconButton(onClick = onClearSelection, enabled = !isBusy) {
            Icon(
                imageVector = ImageVector.Companion.vectorResource(R.drawable.ic_close_24),
                contentDescription = "Ações de seleção"
            )
        }
        // Shows selected over total, e.g. "3/10".
        Text(
            text = "${selected.size}/${all.size}",
            fontWeight = FontWeight.Companion.Bold,
            fontSize = 12.sp,
            modifier = Modifier
                .weight(1f)
                .testTag("librarySelectionCount")
        )
        // This button stores the selection as pending and does not delete anything itself.
        val deleteSelection = remember(selected) {
            { setPendingAction(selected = selected, pendingDeleteSelection = pending) }
        }
        IconButton(
            onClick = deleteSelection,
            enabled = !isBusy && selected.isNotEmpty()
        ) {
            Icon(
                imageVector = ImageVector.vectorResource(R.drawable.ic_delete_24),
                contentDescription = "Excluir selecionadas"
            )
        }
        // Sharing needs every selected item to be available. A single unavailable item disables
        // the button.
        val canShareSelection = !isBusy && selected.isNotEmpty() && selected.all { item -> item.available }
        val shareSelection = remember(onShare, selected) {
            { shareSelectionAction(selected = selected, onShareSelection = onShare) }
        }
        IconButton(
            onClick = shareSelection,
            enabled = canShareSelection,
            modifier = Modifier.testTag("shareSelectedFiles")
        ) {
            Icon(
                imageVector = ImageVector.vectorResource(R.drawable.ic_share_24),
                contentDescription = "Compartilhar selecionadas"
            )
        }
        val canDeleteSelection = !isBusy && selected.isNotEmpty()
        // Unlike the pending button above, this one passes the selection straight to onDelete.
        val deleteSelected = remember(onDelete, selected) {
            { deleteSelectionAction(selected = selected, onDeleteSelection = onDelete) }
        }
        IconButton(
            onClick = deleteSelected,
            enabled = canDeleteSelection,
            modifier = Modifier.testTag("deleteSelectedFiles")
        ) {
            deleteIconContent(isBusy = isBusy)
        }
        // Toggling needs at least one item in the full list, but the current selection may be
        // empty.
        val canToggleSelection = !isBusy && all.isNotEmpty()
        // Keyed on all four inputs so the lambda never acts on an outdated selection or list.
        val toggleSelectionAll = remember(onToggle, selected, all, toggled) {
            {
                toggleSelectionAction(selected = selected, all = all, toggled = toggled, onToggleSelection = onToggle)
            }
        }
        IconButton(
            onClick = toggleSelectionAll,
            enabled = canToggleSelection,
            modifier = Modifier.testTag("libraryToggleSelection")
        ) {
            toggleIconContent(all = all, selected = selected)
        }
    }
}

private fun setPendingAction(
    selected: List<LibraryItem>,
    pendingDeleteSelection: MutableState<List<LibraryItem>>
) {
    writeLibraryItems(pendingDeleteSelection, selected)
}

private fun shareSelectionAction(
    onShareSelection: (List<LibraryItem>) -> Unit,
    selected: List<LibraryItem>
) {
    onShareSelection(selected)
}
