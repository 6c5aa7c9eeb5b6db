/*
 * Shows the download queue as a lazy list: a header with the item count and bulk actions, an empty
 * state when there is nothing queued, and one DownloadCard per download. Rows come from the
 * model's overview list, while each card also subscribes to the full downloads flow for live
 * progress and status. A single busy flag, worked out from the queue lock and the screen's other
 * running tasks, is handed to every card to disable retry. EmptyCard is the shared placeholder for
 * lists with nothing to show.
 */
package br.com.velvidor.audiomp3

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.map

/**
 * QUEUE tab: one card per download, "Cancelar todos" while any item runs, clearing the finished
 * ones, and the empty state.
 */
@Composable
fun QueueTab(model: MainViewModel, state: MainState, playback: PlaybackViewModel) {
    val items by model.downloadOverview.collectAsState()
    // The library is kept as a State object rather than read here, and it is passed as such to
    // DownloadItemContent.
    val library = model.library.collectAsState()
    val downloads by model.downloads.collectAsState()
    val processing by model.processingDownloads.collectAsState()
    val listState = rememberLazyListState()
    // Retry is ignored by the model while the queue is locked or other work runs.
    val busy = DownloadQueuePolicy.isLocked(downloads, state.enqueueing || state.importingVideo, processing) ||
        state.searching || state.updating || state.loadingResolutions
    // Enqueueing switches to this tab, and the list then starts from its top.
    LaunchedEffect(state.showQueue) { if (state.showQueue) scrollDownloadListToTop(listState) }
    // A new downloads list recomposes the whole LazyColumn, so the header counts and the button
    // visibility always match the current items.
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("queueTab"),
        state = listState,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Row(Modifier.testTag("queueHeader"), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { SectionTitle("Fila de downloads", "${items.size} itens") }
                if (items.any { it.active }) {
                    OutlinedButton(
                        onClick = model::cancelAllDownloads,
                        modifier = Modifier.testTag("cancelAll"),
                        shape = PlayXCorner,
                        content = ComposableSingletons.AudioScreenLambdas.cancelAllButtonContent,
                    )
                }
                // Clearing shows when an item is neither active nor waiting. A queue with one
                // waiting and one completed item shows it; a queue with only waiting items does
                // not.
                if (items.any { !it.active && it.state != DownloadState.WAITING }) {
                    TextButton(onClick = model::clearFinished, Modifier.testTag("clearFinished")) { Text("Limpar finalizados", fontSize = 12.sp) }
                }
            }
        }
        // The empty card is placed after the header, so the header still shows "0 itens".
        if (items.isEmpty()) item(content = ComposableSingletons.AudioScreenLambdas.emptyQueueItem)
        // Rows are keyed by item id, so a card keeps its menu and details state when the list
        // changes order.
        items(
            count = items.size,
            key = DownloadItemKeys({ it.id }, items),
            contentType = DownloadItemContentTypes(DownloadItemNoType, items),
            itemContent = DownloadItemContent(items, model, busy, playback, library),
        )
    }
}

/**
 * One download: its title, options, status and progress; play once completed, cancel while it is
 * queued or running, and a menu to retry, see the details or remove it from the queue.
 */
@Composable
fun DownloadCard(
    item: DownloadItem,
    model: MainViewModel,
    library: List<LibraryItem>,
    enabled: Boolean,
    onPlay: () -> Unit,
) {
    val vip = LocalVipActive.current
    val showVip = LocalShowVip.current
    // The overview list holds running items with their progress cleared, so the card follows its
    // own item for the live progress and status.
    val live by remember(model, item.id) {
        // The mapped flow is remembered per model and item id, so it is built once per card.
        // collectAsState shows the overview item until the first emission.
        model.downloads.map { list -> list.firstOrNull { it.id == item.id } }
    }.collectAsState(item)
    // If the item has already left model.downloads, live is null and the card falls back to the
    // overview copy.
    val current = live ?: item
    // A waiting item counts as running, so a queued download shows cancel rather than the options
    // menu.
    val running = current.active || current.state == DownloadState.WAITING
    // A completed file that the library marks as missing cannot be played.
    val missing = library.firstOrNull { it.uri == current.outputUri }?.available == false
    // A completed item is playable only with an output uri that the library does not mark
    // unavailable. A completed item whose library entry has available false stays disabled.
    val playable = current.state == DownloadState.COMPLETED && current.outputUri != null && !missing
    // The menu and details flags are per card and not saved, so they reset when the card leaves
    // composition.
    var menu by remember { mutableStateOf(false) }
    var details by remember { mutableStateOf(false) }
    DesignPanel(Modifier.testTag("download-${current.video.id}"), padding = 12) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The play button stays visible but is disabled and drawn at half opacity until the
            // item is playable.
            Surface(
                onClick = onPlay,
                enabled = playable,
                modifier = Modifier
                    .clip(PlayXCorner)
                    .background(ActionGradient)
                    .alpha(if (playable) 1f else 0.5f)
                    .testTag("play-${current.video.id}"),
                shape = PlayXCorner,
                color = Color.Transparent,
                content = ComposableSingletons.AudioScreenLambdas.playButtonContent,
            )
            Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                Text(current.video.title, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // Shows the format enum name and the options label, for example "MP3 · " followed
                // by that label.
                SmallMetadata("${current.options.format.name} · ${current.options.label}")
                SmallMetadata(current.detail, Modifier.testTag("status-${current.video.id}"))
            }
            // Running items get a cancel button; finished ones get the options menu instead.
            if (running) {
                PlayXIconButton(
                    onClick = { model.cancel(current.id) },
                    content = ComposableSingletons.AudioScreenLambdas.cancelDownloadIcon,
                )
            } else {
                Box {
                    PlayXIconButton(
                        onClick = { menu = true },
                        content = ComposableSingletons.AudioScreenLambdas.downloadOptionsIcon,
                    )
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        // Retry is listed only for retryable items, and enabled carries QueueTab's
                        // busy flag, so it greys out while the model would ignore it.
                        if (current.retryable) {
                            // Retrying a VIP download needs VIP; without it the VIP panel opens.
                            val vipLocked = current.requiresVip && !vip
                            DropdownMenuItem(
                                text = ComposableSingletons.AudioScreenLambdas.retryText,
                                onClick = {
                                    menu = false
                                    if (vipLocked) showVip() else model.retry(current.id)
                                },
                                enabled = enabled,
                                trailingIcon = if (vipLocked) ComposableSingletons.AudioScreenLambdas.retryVipBadge else null,
                            )
                        }
                        DropdownMenuItem(
                            text = ComposableSingletons.AudioScreenLambdas.detailsText,
                            onClick = {
                                menu = false
                                details = true
                            },
                        )
                        // Removing takes the item out of the queue by id; this menu only appears
                        // once the item is no longer running.
                        DropdownMenuItem(
                            text = ComposableSingletons.AudioScreenLambdas.removeFromQueueText,
                            onClick = {
                                menu = false
                                model.remove(current.id)
                            },
                        )
                    }
                }
            }
        }
        // The progress bar shows only while the item is active, not while it waits.
        if (current.active) {
            // A negative percent means the stage has no measurable progress yet.
            if (current.percent < 0 || current.state == DownloadState.SAVING) {
                LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 8.dp))
            } else {
                // The percent is clamped to 0..100 and then scaled to 0..1, so 42.5 gives 0.425
                // and 150 gives 1.0.
                LinearProgressIndicator(
                    progress = { current.percent.coerceIn(0f, 100f) / 100f },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
            }
        }
    }
    // listOfNotNull drops a blank channel and a missing output uri. With no tree uri, the
    // destination reads Downloads/PlayX, plus "/" and the playlist folder when there is one.
    if (details) {
        PlayXDialog(
            icon = PlayXIcons.Info,
            title = "Detalhes",
            text = listOfNotNull(
                current.video.title,
                current.video.channel.takeIf { it.isNotBlank() },
                "Formato: ${current.options.format.name} · ${current.options.label}",
                "Origem: ${current.localSourceUri ?: current.video.url}",
                "Destino: ${current.treeUri ?: "Downloads/PlayX"}${current.playlistFolder?.let { "/$it" } ?: ""}",
                current.outputUri?.let { "Arquivo: $it" },
                "Situação: ${current.detail}",
            ).joinToString("\n"),
            confirmLabel = "Fechar",
            onConfirm = { details = false },
            onDismiss = { details = false },
        )
    }
}

/** A full-width card with an icon and a short text, for a list with nothing to show. */
@Composable
fun EmptyCard(icon: ImageVector, text: String) {
    // The panel's 24 padding and the centred column keep the icon and text together in the middle
    // of the card.
    DesignPanel(padding = 24) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(icon, null, Modifier.size(32.dp), tint = MaterialTheme.colorScheme.primary)
            Text(text, Modifier.padding(top = 10.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
