package br.com.velvidor.audiomp3

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight

/**
 * Each onClick is a remembered action object, so handlers keep their identity across
 * recompositions unless a key changes.
 */
private class LibraryItemMenuContent(
    private val item: LibraryItem,
    private val recoveryUri: MutableState<String?>,
    private val recoverFile: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val playback: PlaybackViewModel,
    private val selectedPlaylist: MusicPlaylist?,
    private val onShare: (List<LibraryItem>) -> Unit,
    private val extractionEnabled: Boolean,
    private val onExtract: (LibraryItem) -> Unit,
    private val onDelete: (List<LibraryItem>) -> Unit,
    private val recovering: MutableState<Boolean>,
    private val menu: MutableState<Boolean>,
    private val addTargets: MutableState<List<LibraryItem>>
) {
    @Composable
    operator fun ColumnScope.invoke() {
    // Recovery is offered only for unavailable items and stays disabled while a recovery is in
    // progress.
    if (!item.available) {
        DropdownMenuItem(
            text = { Text("Recuperar arquivo", fontWeight = FontWeight.Medium) },
            onClick = remember(recoveryUri, item, recoverFile) {
                    RecoverItemAction(item, recoverFile, menu, recoveryUri)
                },
            leadingIcon = { Icon(imageVector = Icons.Outlined.Storage, contentDescription = null) },
            enabled = !recovering.value,
        )
    }
    // Playback entries require the file to be available. Adding to a playlist below does not.
    DropdownMenuItem(
        text = { Text("Iniciar esta musica") },
        onClick = remember(playback, item) {
                PlayItemAction(playback, item, menu)
            },
        enabled = item.available,
    )
    DropdownMenuItem(
        text = { Text("Tocar como proxima") },
        onClick = remember(playback, item) {
                PlayNextItemAction(playback, item, menu)
            },
        enabled = item.available,
    )
    DropdownMenuItem(
        text = { Text("Tocar por ultimo") },
        onClick = remember(playback, item) {
                PlayLaterItemAction(playback, item, menu)
            },
        enabled = item.available,
    )
    DropdownMenuItem(
            text = { Text("Adicionar a uma playlist") },
            onClick = remember(item) { AddToPlaylistAction(item, menu, addTargets) },
        )
    if (selectedPlaylist != null) {
        // indexOf gives -1 when the item's uri is not in the selected playlist, which disables
        // both move entries below.
        val index = selectedPlaylist.uris.indexOf(item.uri)
        DropdownMenuItem(
            text = { Text("Mover para cima") },
            onClick = remember(playback, selectedPlaylist, index) {
                    MoveUpAction(playback, selectedPlaylist, index, menu)
                },
            enabled = index > 0,
        )
        DropdownMenuItem(
            text = { Text("Mover para baixo") },
            onClick = remember(playback, selectedPlaylist, index) {
                    MoveDownAction(playback, selectedPlaylist, index, menu)
                },
            enabled = index >= 0 && index < selectedPlaylist.uris.lastIndex,
        )
        DropdownMenuItem(
            text = { Text("Remover da playlist") },
            onClick = remember(playback, selectedPlaylist, item) {
                    RemoveFromPlaylistAction(playback, selectedPlaylist, item, menu)
                },
        )
    }
    HorizontalDivider()
    DropdownMenuItem(
        text = { Text("Compartilhar", fontWeight = FontWeight.Medium) },
        onClick = remember(onShare, item) { ShareItemAction(onShare, item, menu) },
        leadingIcon = { Icon(imageVector = Icons.Outlined.Share, contentDescription = null) },
        enabled = item.available,
    )
    // Extraction is listed only for non-MP3 formats and also needs extractionEnabled.
    if (item.format != MediaFormat.MP3) {
        DropdownMenuItem(
            text = { Text("Extrair audio (em breve)", fontWeight = FontWeight.Medium) },
            onClick = remember(onExtract, item) {
                    ExtractItemAction(onExtract, item, menu)
                },
            enabled = item.available && extractionEnabled,
        )
    }
    // Delete has no enabled condition, so it is offered even for unavailable items.
    DropdownMenuItem(
        text = { Text("Excluir (em breve)", fontWeight = FontWeight.Medium) },
        onClick = remember(onDelete, item) { DeleteItemAction(onDelete, item, menu) },
        leadingIcon = { Icon(imageVector = Icons.Outlined.Delete, contentDescription = null) },
    )
    }
}
