/*
 * Builds the music player's tool row and the queue panel in Jetpack Compose, reading playback,
 * library and settings state from PlaybackViewModel flows and sending user actions back to it.
 * MusicPlayerTools keeps four local open flags (queue, audio, speed, visualizer) and reports them
 * to its parent through two callbacks. The speed button anchors SpeedMenu, while the queue, audio
 * and visualizer flags open full dialogs composed after the row. MusicQueueDialog lists the queue
 * with drag reordering, and speedLabel formats every rate shown in both places.
 */
package br.com.velvidor.audiomp3

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.currentStateAsState
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * The parent learns of open overlays only through onModalChanged and onVisualizationObscured, so a
 * new overlay flag must be added to both expressions in the SideEffect and reset in its dismiss
 * lambda.
 */
@Composable
fun MusicPlayerTools(
    playback: PlaybackViewModel,
    foreground: Color,
    onModalChanged: (Boolean) -> Unit,
    onVisualizationObscured: (Boolean) -> Unit
) {
    val state by playback.state.collectAsStateWithLifecycle()
    val library by playback.musicLibrary.collectAsStateWithLifecycle()
    var queue by remember { mutableStateOf(false) }
    var audio by remember { mutableStateOf(false) }
    var speed by remember { mutableStateOf(false) }
    var visualizer by remember { mutableStateOf(false) }
    // Wrapping the callbacks lets SideEffect and onDispose call the lambdas from the latest
    // recomposition instead of those captured when the effects were first created.
    val currentOnModalChanged = rememberUpdatedState(onModalChanged)
    val currentOnVisualizationObscured = rememberUpdatedState(onVisualizationObscured)
    // Runs after every applied composition, so each flag change reaches the parent in the same
    // frame. The speed menu counts as modal but not as obscuring: with only speed open, the parent
    // gets true and then false.
    SideEffect {
        currentOnModalChanged.value(queue || audio || speed || visualizer)
        currentOnVisualizationObscured.value(queue || audio || visualizer)
    }
    // Keyed on Unit, so it is set up once; onDispose clears both reports so the parent is not left
    // thinking an overlay is open after the row leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            currentOnModalChanged.value(false)
            currentOnVisualizationObscured.value(false)
        }
    }
    val track = state.current
    Row(
        modifier = Modifier.fillMaxWidth().testTag("musicPlayerTools"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // When there is no current track, the button below is disabled and its click does nothing,
        // because of the track?.let guard.
        val favorite = library.favorites.contains(track?.uri)
        PlayXIconButton(
            { track?.let { playback.toggleFavorite(it.uri) } },
            modifier = Modifier.weight(1f).semantics { selected = favorite },
            enabled = track != null
        ) {
            Icon(
                if (favorite) PlayXIcons.FavoriteFilled else PlayXIcons.Favorite,
                if (favorite) "Remover dos favoritos" else "Adicionar aos favoritos",
                Modifier.size(21.dp),
                if (favorite) MaterialTheme.colorScheme.primary else foreground
            )
        }
        PlayXIconButton(
            { playback.toggleShuffle() },
            modifier = Modifier.weight(1f).semantics { selected = state.shuffle }
        ) {
            Icon(
                PlayXIcons.Shuffle,
                if (state.shuffle) "Desativar aleatório" else "Ativar aleatório",
                Modifier.size(21.dp),
                if (state.shuffle) MaterialTheme.colorScheme.primary else foreground
            )
        }
        PlayXIconButton(
            { queue = true },
            Modifier.weight(1f)
        ) {
            Icon(PlayXIcons.Playlist, "Fila de reprodução", Modifier.size(21.dp), foreground)
        }
        // The Box shares the weighted slot between the button and the dropdown, so the menu opens
        // anchored to this button.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            PlayXIconButton(
                { speed = true },
                Modifier.fillMaxWidth().semantics {
                    // The icon has no description of its own; this semantics line gives screen
                    // readers the current rate through the same label the text shows.
                    contentDescription = "Velocidade de reprodução: ${speedLabel(state.speed)}"
                }
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Icon(PlayXIcons.Speed, null, Modifier.size(20.dp), foreground)
                    Text(
                        speedLabel(state.speed),
                        color = foreground,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1
                    )
                }
            }
            // Passing the current rate lets the menu mark it; choosing a rate calls setSpeed and
            // then the dismiss lambda, which clears the speed flag.
            SpeedMenu(speed, { speed = false }, state.speed, playback::setSpeed)
        }
        PlayXIconButton(
            { audio = true },
            Modifier.weight(1f)
        ) {
            Icon(
                PlayXIcons.Equalizer,
                "Equalizador e transição",
                Modifier.size(21.dp),
                foreground
            )
        }
        // The floating player is a VIP tool; without VIP the button opens the VIP panel.
        val settings by playback.musicSettings.collectAsStateWithLifecycle()
        val vip = LocalVipActive.current
        val showVip = LocalShowVip.current
        // With VIP active, a click writes the opposite of the stored floatingPlayer setting;
        // without it, the click only opens the VIP panel and leaves the setting unchanged.
        PlayXIconButton(
            { if (vip) playback.setFloatingPlayer(!settings.floatingPlayer) else showVip() },
            Modifier.weight(1f).testTag("playerFloating").semantics { selected = settings.floatingPlayer }
        ) {
            Icon(
                PlayXIcons.FloatingPlayer,
                "Player flutuante",
                Modifier.size(21.dp),
                if (settings.floatingPlayer) MaterialTheme.colorScheme.primary else foreground
            )
        }
        // The visualizer button appears only for MP3 tracks, so the row has six or seven equal
        // slots.
        if (track?.format == MediaFormat.MP3) {
            PlayXIconButton(
                { visualizer = true },
                Modifier.weight(1f).testTag("playerVisualizer")
            ) {
                Icon(
                    PlayXIcons.Wave,
                    "Estilos e efeitos de fundo",
                    Modifier.size(21.dp),
                    foreground
                )
            }
        }
    }
    // Each dialog is composed only while its flag is true, and its dismiss lambda clears that
    // flag, which the SideEffect then reports to the parent.
    if (queue) MusicQueueDialog(playback) { queue = false }
    if (audio) MusicAudioDialog(playback) { audio = false }
    if (visualizer) PlayerVisualizerDialog(playback) { visualizer = false }
}

/**
 * Offers seven fixed rates from 0.5 to 2. The check mark uses exact Float equality, so a selected
 * rate outside this list shows no check at all.
 */
@Composable
fun SpeedMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    selected: Float,
    onSelect: (Float) -> Unit
) {
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        shape = PlayXCorner,
        shadowElevation = 0.dp
    ) {
        listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f).forEach { value ->
            DropdownMenuItem(
                text = { Text(speedLabel(value)) },
                onClick = {
                    onSelect(value)
                    onDismiss()
                },
                leadingIcon = {
                    if (selected == value) Icon(PlayXIcons.Check, null)
                }
            )
        }
    }
}

@Composable
fun MusicQueueDialog(
    playback: PlaybackViewModel,
    onDismiss: () -> Unit
) {
    val state by playback.queueUiState.collectAsStateWithLifecycle()
    val library by playback.musicLibrary.collectAsStateWithLifecycle()
    var confirmClear by remember { mutableStateOf(false) }
    var playlistTargets by remember { mutableStateOf<List<LibraryItem>?>(null) }
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateAsState()
    // The initial index is used only on first composition; coerceAtLeast(0) turns a negative
    // queueIndex into the top of the list.
    val listState = rememberLazyListState(
        state.queueIndex.coerceAtLeast(0)
    )
    val orderedUris = remember(state.queue) { state.queue.map(LibraryItem::uri) }
    // Maps each URI to its real queue position, so rows can act on the queue index while they are
    // drawn in preview order. If a URI occurs twice, associate keeps the later index.
    val queueIndexByUri = remember(orderedUris) {
        orderedUris.withIndex().associate { indexedTrack ->
            indexedTrack.value to indexedTrack.index
        }
    }
    val reorder = rememberQueueReorder(listState, orderedUris)
    // Durante o arraste, a ordem de pré-visualização substitui a da fila.
    val visibleQueue = remember(state.queue, reorder.previewOrder) {
        // A URI in the preview order that is no longer in the queue is dropped by mapNotNull; when
        // no drag is in progress, the queue is shown unchanged.
        val byUri = state.queue.associateBy(LibraryItem::uri)
        reorder.previewOrder?.mapNotNull(byUri::get) ?: state.queue
    }
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Handed to every row, so callbacks that run later, such as in launched coroutines, can read
    // the newest queue state rather than a captured one.
    val latestState = rememberUpdatedState(state)
    MusicGradientPanel(
        "Fila de reprodução",
        "${state.queue.size} arquivos${if (state.shuffle) " • Aleatório ativado" else ""}",
        onDismiss
    ) {
        Column(
            Modifier.fillMaxWidth().weight(1f).padding(
                start = 16.dp,
                end = 16.dp,
                bottom = 16.dp
            )
        ) {
            SnackbarHost(snackbar)
            // The SnackbarHost is composed before this check, so messages still show for an empty
            // queue. The early return skips the toolbar and the list.
            if (state.queue.isEmpty()) {
                SmallMetadata("Fila vazia")
                return@Column
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Setting the whole queue as targets opens the PlaylistPickerDialog below; its
                // dismiss lambda sets the targets back to null.
                TextButton(
                    { playlistTargets = state.queue },
                    shape = PlayXCorner
                ) { Text("Salvar como playlist") }
                Spacer(Modifier.weight(1f))
                IconButton(
                    {
                        scope.launch {
                            // The launch is needed because animateScrollToItem suspends. The
                            // button's enabled check keeps a negative queueIndex from reaching the
                            // scroll.
                            listState.animateScrollToItem(state.queueIndex)
                        }
                    },
                    enabled = state.queueIndex >= 0
                ) {
                    Icon(PlayXIcons.Music, "Ir para a faixa atual")
                }
                IconButton(
                    { confirmClear = true },
                    enabled = state.queue.size > 1
                ) {
                    Icon(PlayXIcons.BrushCleaning, "Limpar a fila")
                }
            }
            LazyColumn(
                Modifier.fillMaxWidth().weight(1f).testTag("musicQueue"),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                itemsIndexed(
                    visibleQueue,
                    key = { _, track -> track.uri }
                ) { index, track ->
                    // During a drag the rows follow the preview order; actions use the queue index.
                    Box(Modifier.queueReorderAppearance(track.uri, reorder)) {
                        // If the URI is missing from the index map, the row falls back to its
                        // position in the visible list.
                        QueueManagerItem(
                            track,
                            queueIndexByUri[track.uri] ?: index,
                            track.uri == state.currentUri,
                            playback,
                            scope,
                            snackbar,
                            state,
                            true,
                            lifecycleState,
                            confirmClear,
                            playlistTargets,
                            reorder,
                            latestState,
                            library
                        )
                    }
                }
            }
        }
    }
    // Both confirm and dismiss reset confirmClear; the flag is also passed to every row while the
    // dialog is open.
    if (confirmClear) {
        PlayXDialog(
            PlayXIcons.BrushCleaning,
            "Limpar a fila de reprodução?",
            "A faixa atual continuará tocando. Os arquivos e as playlists serão preservados.",
            "Limpar",
            onConfirm = {
                playback.clearUpcoming()
                confirmClear = false
            },
            onDismiss = { confirmClear = false },
            "Cancelar"
        )
    }
    playlistTargets?.let {
        PlaylistPickerDialog(playback, it) { playlistTargets = null }
    }
}

/**
 * Whole rates print with no decimals and all others with two, in the device locale: 2f gives "2×",
 * 1.5f gives "1.50×", and 1.25f gives "1.25×", or "1,25×" in locales that use a decimal comma.
 */
fun speedLabel(speed: Float): String {
    return String.format(
        Locale.getDefault(),
        if (speed % 1f == 0f) "%.0f×" else "%.2f×",
        speed
    )
}
