package br.com.velvidor.audiomp3

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlaylistPlay
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One library row: an optional selection checkbox, artwork, title and metadata, then favorite and
 * action controls when not selecting. Every per-item callback is keyed by item.uri.
 */
@Composable
internal fun ColumnScope.LibrarySelectionContent(
    item: LibraryItem,
    current: Boolean,
    playbackStatus: String?,
    currentPlayback: State<Pair<String, Boolean>?>,
    music: State<MusicLibraryState>,
    view: MutableIntState,
    playback: PlaybackViewModel,
    favorite: Boolean,
    menu: MutableState<Boolean>,
    recoveryUri: MutableState<String?>,
    recoverFile: ManagedActivityResultLauncher<Array<String>, Uri?>,
    selectedPlaylist: MusicPlaylist?,
    deleting: Boolean,
    onShare: (List<LibraryItem>) -> Unit,
    extractionEnabled: Boolean,
    onExtract: (LibraryItem) -> Unit,
    onDelete: (List<LibraryItem>) -> Unit,
    recovering: MutableState<Boolean>,
    addTargets: MutableState<List<LibraryItem>?>,
    selecting: Boolean,
    selectedUris: Set<String>,
    onToggleSelection: (String) -> Unit
) = Row(
    Modifier
        .fillMaxWidth()
        .padding(vertical = 6.dp),
    verticalAlignment = Alignment.CenterVertically
) {
    // The checkbox exists only in selection mode and is locked while a delete runs.
    if (selecting) Checkbox(
        checked = item.uri in selectedUris,
        onCheckedChange = { onToggleSelection(item.uri) },
        enabled = !deleting
    )
    MediaArtwork(item, Modifier.size(56.dp))
    Column(
        Modifier
            .weight(1f)
            .padding(horizontal = 14.dp, vertical = 6.dp), Arrangement.Top, Alignment.Start
    ) {
        Text(
            item.title, color = if (current) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp, maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        // The badge is drawn only when a status string is supplied. Its test tag embeds the uri so
        // each row's badge can be found separately.
        if (playbackStatus != null) Surface(
            shape = playXCorner,
            color = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary,
            modifier = Modifier
                .padding(top = 6.dp)
                .testTag("library-playback-${item.uri}")
        ) {
            // Progress is non-null only when the current playback belongs to this row's uri. For
            // any other item it is null, and the icon below falls back to Pause.
            val progress = currentPlayback.value?.takeIf { it.first == item.uri }

            val statusIconSize = 14.dp

            val statusHorizontalPadding = 6.dp
            val statusVerticalPadding = 2.dp

            Row(
                Modifier.padding(statusHorizontalPadding, statusVerticalPadding),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // PlayArrow appears only when the matching playback's flag is true. A null or
                // false flag shows Pause.
                Icon(
                    if (progress?.second == true) Icons.Default.PlayArrow else Icons.Default.Pause,
                    null,
                    Modifier.size(statusIconSize)
                )
                Text(playbackStatus, fontSize = 12.sp)
            }
        }
        // An unavailable item always shows "Indisponível", whatever its artist. Otherwise a blank
        // artist falls back to the format name.
        SmallMetadata(
            if (!item.available) "Indisponível" else item.artist.takeIf(
                String::isNotBlank
            ) ?: item.format.name, Modifier.padding(top = 6.dp)
        )
        // Duration is scaled by 1000 and truncated to a Long, so 3.5 becomes 3500 and 0.0004
        // becomes 0.
        SmallMetadata(
            playbackTime((item.duration * 1000.0).toLong()), Modifier.padding(top = 4.dp)
        )
        // The history view also shows how often each item was played.
        if (view.value == 4) SmallMetadata(
            "${music.value.history[item.uri]?.count ?: 0} reproduções"
        )
    }
    // In selection mode the favorite and menu controls are removed, so per-item actions can't run
    // alongside a bulk selection.
    if (!selecting) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            IconToggleButton(favorite, { playback.toggleFavorite(item.uri) }, enabled = !deleting) {
                Icon(
                    if (favorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    "Favorito",
                    tint = if (favorite) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Box(contentAlignment = Alignment.TopStart) {
                IconButton({ menu.value = true }, enabled = !deleting, modifier = Modifier
                    .testTag("library-menu-${item.uri}")) {
                    Icon(
                        if (item.artUri == null) Icons.Default.QueueMusic else Icons.Default.PlaylistPlay, "Acoes"
                    )
                }
                // Opening and dismissing both go through the shared menu state. Closing the menu
                // after an action is left to the items, which receive that state.
                DropdownMenu(menu.value, { menu.value = false }, shape = playXCorner, shadowElevation = 0.dp) { LibraryActionsMenuItems(item, recoveryUri, recoverFile, playback, selectedPlaylist, onShare, extractionEnabled, onExtract, onDelete, recovering, menu, addTargets) }
            }
        }
    }

}
