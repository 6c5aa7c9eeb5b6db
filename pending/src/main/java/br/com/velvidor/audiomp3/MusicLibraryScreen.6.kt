package br.com.velvidor.audiomp3

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Content of the playlist picker dialog, its create action, and small state accessors of the music library screen.
// Used here, declared elsewhere:
// private fun setPlaylistPickerOpen(state: MutableState<Boolean>, open: Boolean)

@Composable
private fun PlaylistPickerContent(
  open: MutableState<Boolean>,
  uiState: State<MusicLibraryState>,
  selected: List<LibraryItem>,
  viewModel: PlaybackViewModel,
  onChanged: () -> Unit
) {
  // Reading the value inside the composable makes it recompose when the library state changes.
  val pickerState = uiState.readPlaylistPickerState()

  Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    OutlinedButton(
      onClick = { setPlaylistPickerOpen(open, true) },
      modifier = Modifier.fillMaxWidth(),
      shape = PlayXCorner,
    ) {
      Icon(PlayXIcons.add, null)
      Text("Nova playlist")
    }

    pickerState.playlists.forEach { playlist ->
      // True when every selected item is already in this playlist (also for an empty selection).
      val alreadyIn = selected.all { it.uri in playlist.uris }
      // Passes every selected uri, including ones already in this playlist. The button is disabled
      // only when all of them are already there.
      OutlinedButton(
        onClick = { viewModel.music.addToPlaylist(playlist.id, selected.map { it.uri }); onChanged() },
        modifier = Modifier.fillMaxWidth(),
        enabled = !alreadyIn,
        shape = PlayXCorner,
      ) {
        Text(
          text = playlist.name,
          modifier = Modifier.weight(1f),
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
        )
        // Shown only on disabled buttons, to mark why that playlist can't be picked.
        if (alreadyIn) Icon(PlayXIcons.check, "Já adicionados")
      }
    }
  }
}

private fun createPlaylistFromPicker(
  viewModel: PlaybackViewModel,
  selected: List<LibraryItem>,
  onChanged: () -> Unit,
  name: String,
): Boolean {
  // Creation counts as successful only when createPlaylist returns non-null. onChanged runs only
  // in that case, and the result tells the caller whether it worked.
  val created = viewModel.music.createPlaylist(name, selected.map { it.uri }) != null
  if (created) onChanged()
  return created
}

private fun closePlaylistPicker(open: MutableState<Boolean>) { setPlaylistPickerOpen(open, false) }

private fun State<MusicLibraryState>.readLibraryState(): MusicLibraryState = value

private fun State<Pair<String, Boolean>>.readPendingPlaylistName(): Pair<String, Boolean> = value

private fun MutableIntState.setVibrationSeed(value: Int) { intValue = value }
private fun MutableIntState.setPulseSeed(seed: Int) { intValue = seed }
private fun MutableState<String>.setPasswordVisible(value: String) { this.value = value }
private fun MutableIntState.setPulseSeedValue(seed: Int) { intValue = seed }
private fun MutableState<String>.setSavePlaylistPasswordVisible(value: String) { this.value = value }
private fun MutableState<String>.setSavePlaylistUsername(name: String) { value = name }
private fun MutableState<List<LibraryItem>>.setSavePlaylistKeybOpen(items: List<LibraryItem>) { value = items }
private fun MutableState<String>.setSavePlaylistPasswordInput(pw: String) { value = pw }

private fun State<Map<String, Int>>.readCounts(): Map<String, Int> = value

private fun State<List<Pair<String, List<LibraryItem>>>>.readGroups(): List<Pair<String, List<LibraryItem>>> = value
private fun MutableState<String>.setPlaylistNameText(name: String) { value = name }
private fun State<MusicLibraryState>.readPlaylistPickerState(): MusicLibraryState = value
