package br.com.velvidor.audiomp3

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
internal fun PlaylistNameField(
    nameState: MutableState<String>,
    errorState: MutableState<Boolean>,
    onDone: () -> Unit
) {
    val name = nameState.value
    // Each edit trims input to 80 characters and clears the error, so it shows only until the user
    // types again.
    PlayXTextField(
        value = name,
        onValueChange = {
            // Playlist names are capped at 80 characters; editing clears the error.
            nameState.value = it.take(80)
            errorState.value = false
        },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        label = { Text("Nome da playlist") },
        isError = errorState.value,
        supportingText = { if (errorState.value) Text("Informe um nome que ainda não esteja em uso.") },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        shape = PlayXCorner,
        colors = playxTextFieldColors(),
    )
}

@Composable
fun PlaylistPickerDialog(
    playback: PlaybackViewModel,
    items: List<LibraryItem>,
    onDismiss: () -> Unit
) {
    val libraryState = playback.musicLibrary.collectAsStateWithLifecycle()
    val showNameDialog = remember { mutableStateOf(false) }

    PlayXDialog(
        title = "Adicionar à playlist",
        icon = PlayXIcons.playlist,
        supportingText = "${items.size} arquivo(s) selecionado(s)",
        onDismiss = onDismiss,
        confirmLabel = "Fechar",
        onConfirm = onDismiss,
        child = {
            playlistPickerBody(
                nameDialogOpen = showNameDialog,
                libraryState = libraryState,
                items = items,
                playback = playback,
                onDismiss = onDismiss,
            )
        }
    )

    if (showNameDialog.value) {
        // Keyed on its inputs so the callback never adds stale items or calls an old dismiss
        // handler.
        val isNameTaken = remember(playback, items, onDismiss) {
            { candidateName: String ->
                playlistNameTaken(
                    playback = playback,
                    items = items,
                    onDismiss = onDismiss,
                    candidateName = candidateName,
                )
            }
        }

        PlaylistNameDialog(
            isNameTaken = isNameTaken,
            onDismiss = { showNameDialog.value = false },
        )
    }
}

/**
 * Despite its name, this also commits: when no playlist already uses the name, it adds the items
 * and closes the picker. It returns true only on a clash, so the caller can keep its dialog open.
 */
private fun playlistNameTaken(
    playback: PlaybackViewModel,
    items: List<LibraryItem>,
    onDismiss: () -> Unit,
    candidateName: String,
): Boolean {
    // Reads the current library value directly; a null library yields no names, so any name is
    // accepted.
    val existingNames = playback.musicLibrary.value
        ?.flatMap { it.playlists }
        ?.map { it.name }
        .orEmpty()
    // The match ignores case, so "Rock" clashes with an existing "rock".
    val isNameTaken = existingNames.any { existingName ->
        existingName.equals(candidateName, ignoreCase = true)
    }
    if (!isNameTaken) {
        playback.addSelectedToPlaylist(items, candidateName)
        onDismiss()
    }
    return isNameTaken
}
