package br.com.velvidor.audiomp3

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The index of each entry is the view value used throughout: 1 favorites, 2 playlists, 3 recent, 4
 * most played, 5 artist, 6 album, 7 folder. Reordering this list changes which filter each label
 * gets.
 */
val musicViews = listOf("Arquivos", "Favoritos", "Playlists", "Recentes", "Mais tocadas", "Artistas", "Álbuns", "Pastas")

@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
fun MusicLibraryScreen(
    library: List<LibraryItem>,
    playback: PlaybackViewModel,
    onShare: (List<LibraryItem>) -> Unit,
    onDelete: (List<LibraryItem>) -> Unit,
    selectedUris: Set<String>,
    onToggle: (String) -> Unit,
    onSelect: (Set<String>) -> Unit,
    deleting: Boolean,
    selecting: Boolean,
    onBeginSelection: (String) -> Unit,
    onEndSelection: () -> Unit,
    onExtract: (LibraryItem) -> Unit,
    extractionEnabled: Boolean
) {
    val musicLibrary by playback.musicLibrary.collectAsStateWithLifecycle()
    val state by playback.state.collectAsStateWithLifecycle()
    // state is read only inside derivedStateOf, so other playback state changes don't recompose
    // this screen; only a new currentUri does.
    val currentUri by remember { derivedStateOf { state.currentUri } }
    var formatFilter by rememberSaveable { mutableIntStateOf(0) }
    var view by rememberSaveable { mutableIntStateOf(0) }
    var selectedGroup by rememberSaveable { mutableStateOf<String?>(null) }
    var sortMode by rememberSaveable { mutableIntStateOf(0) }
    var searchText by rememberSaveable { mutableStateOf("") }
    var query by rememberSaveable { mutableStateOf("") }
    var showViews by remember { mutableStateOf(false) }
    var showSort by remember { mutableStateOf(false) }
    var showQueue by remember { mutableStateOf(false) }
    var creatingPlaylist by remember { mutableStateOf(false) }
    var renamingPlaylist by remember { mutableStateOf(false) }
    var showDeletePlaylist by remember { mutableStateOf(false) }
    // null means the playlist picker is closed.
    var addPlaylistItems by remember { mutableStateOf<List<LibraryItem>?>(null) }

    val focusManager = LocalFocusManager.current
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val snackbarHost = remember { SnackbarHostState() }
    val context = LocalContext.current

    // Saveable so the target playlist survives activity recreation while the system picker is
    // open.
    var importPlaylistId by rememberSaveable { mutableStateOf<String?>(null) }
    var importing by remember { mutableStateOf(false) }
    val pickAudio = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val playlistId = importPlaylistId
        importPlaylistId = null
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            importing = true
            // importing is reset even if importAudio throws; the snackbar only appears when it
            // returns a message.
            val message = try {
                playback.importAudio(context, uri, playlistId)
            } finally {
                importing = false
            }
            snackbarHost.showSnackbar(message)
        }
    }

    // selectedGroup holds a playlist id only in view 2; in views 5 to 7 it is a group name, so the
    // view check keeps a name from matching an id.
    val selectedPlaylist = musicLibrary.playlists.firstOrNull { it.id == selectedGroup && view == 2 }
    // Debounces the search box before it becomes the query that filters the list.
    LaunchedEffect(searchText) { delay(250); query = searchText.trim(); onEndSelection() }
    // Any change of view, group, format or sort ends the selection and returns to the top, since
    // the selected songs may no longer be listed.
    LaunchedEffect(view, selectedGroup, formatFilter, sortMode) {
        onEndSelection()
        listState.scrollToItem(0)
    }
    LaunchedEffect(musicLibrary.playlists) {
        // A playlist that no longer exists closes its detail level.
        if (view == 2 && selectedGroup != null && selectedPlaylist == null) selectedGroup = null
    }
    BackHandler(selecting || selectedGroup != null) {
        when {
            // While deleting, back is consumed but does nothing, so the selection can't be left
            // mid-deletion.
            selecting -> if (!deleting) onEndSelection()
            else -> selectedGroup = null
        }
    }

    val filterMatch = remember(library, formatFilter) {
        // formatFilter 0 keeps everything, 1 keeps only MP3 and 2 keeps every other format.
        library.filter { formatFilter == 0 || (it.format == MediaFormat.MP3) == (formatFilter == 1) }
    }
    // Views 2, 5, 6 and 7 have a group level; selectedGroup null means the group list is shown,
    // not its songs.
    val browsingGroups = view in listOf(2, 5, 6, 7) && selectedGroup == null
    val showingPlaylists = view == 2 && selectedGroup == null
    // Counts only songs that pass the format filter and exist in the library. For example, a
    // playlist of 10 uris with 3 non-MP3 songs shows 7 under the MP3 filter.
    val playlistCounts by produceState(emptyMap<String, Int>(), filterMatch, musicLibrary.playlists, showingPlaylists) {
        value = if (!showingPlaylists) emptyMap() else withContext(Dispatchers.Default) {
            val uris = filterMatch.map { it.uri }.toSet()
            musicLibrary.playlists.associate { playlist -> playlist.id to playlist.uris.count { it in uris } }
        }
    }
    val groups by produceState<List<Pair<String, List<LibraryItem>>>?>(null, filterMatch, view, query, browsingGroups) {
        // Playlists are excluded here because they come from musicLibrary.playlists, not from
        // grouping songs.
        value = if (browsingGroups && view != 2) withContext(Dispatchers.Default) {
            filterMatch
                .groupBy { item ->
                    when (view) {
                        5 -> item.artist
                        6 -> item.album
                        else -> item.folder
                    }
                }
                .filter { (name, _) -> query.isEmpty() || name.contains(query, ignoreCase = true) }
                .toList()
                .sortedBy { it.first.lowercase() }
        } else null
    }
    // Empty outside the views that use them, so favorite or history updates don't restart the list
    // effect in other views.
    val relevantFavorites = if (view == 1) musicLibrary.favorites else emptySet()
    val relevantHistory = if (view == 3 || view == 4) musicLibrary.history else emptyMap()
    // The list is recreated as null when any of these keys change, so a new view or search shows
    // the loading bar instead of the previous results. Changes to filterMatch, favorites or
    // history keep the old list on screen until the effect below replaces it.
    val visibleState = remember(view, selectedGroup, formatFilter, sortMode, query) {
        mutableStateOf<List<LibraryItem>?>(null)
    }
    val visible by visibleState
    LaunchedEffect(filterMatch, view, selectedGroup, sortMode, query, relevantFavorites, relevantHistory, selectedPlaylist) {
        visibleState.value = withContext(Dispatchers.Default) {
            val matching = when (view) {
                1 -> filterMatch.filter { it.uri in relevantFavorites }
                // Keeps the playlist's stored order and drops uris that are missing or filtered
                // out.
                2 -> selectedPlaylist?.uris.orEmpty().mapNotNull { uri -> filterMatch.firstOrNull { it.uri == uri } }
                3, 4 -> filterMatch.filter { it.uri in relevantHistory }
                5 -> filterMatch.filter { it.artist == selectedGroup }
                6 -> filterMatch.filter { it.album == selectedGroup }
                7 -> filterMatch.filter { it.folder == selectedGroup }
                else -> filterMatch
            }.filter { query.isEmpty() || it.name.contains(query, ignoreCase = true) }
            when {
                // Playlists ignore sortMode and keep their own order. Recent and most played sort
                // by history, and songs without an entry sort last as 0.
                view == 2 -> matching
                view == 3 -> matching.sortedByDescending { relevantHistory[it.uri]?.lastPlayed ?: 0L }
                view == 4 -> matching.sortedByDescending { relevantHistory[it.uri]?.plays ?: 0 }
                sortMode == 1 -> matching.sortedByDescending { it.name.lowercase() }
                else -> matching.sortedBy { it.name.lowercase() }
            }
        }
    }
    val visibleItems = visible.orEmpty()
    // Group lists hold no selectable songs.
    val stableUris = remember(browsingGroups, visibleItems) {
        if (browsingGroups) emptySet() else visibleItems.map(LibraryItem::uri).toSet()
    }
    // Actions apply only to selected songs that are currently listed, in list order.
    val selectedVisible = remember(visibleItems, selectedUris) {
        visibleItems.filter {
                    it.uri in selectedUris
        }
    }
    // Drops selected songs that are no longer in the loaded list.
    LaunchedEffect(stableUris, selectedUris, deleting, visible) {
        // Waits until the list has loaded, because stableUris is empty while visible is null and
        // would otherwise clear the whole selection. Skipped while deleting so removed songs don't
        // rewrite the selection mid-operation.
        if (visible != null && !deleting && selectedUris.any { it !in stableUris }) {
            onSelect(selectedUris intersect stableUris)
        }
    }

    Column {
        SnackbarHost(snackbarHost)
        if (importing) LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth()
        )
        if (selecting) Surface(
            modifier = Modifier,
            color = MaterialTheme.colorScheme.primaryContainer
        ) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(onClick = onEndSelection, enabled = !deleting) { Text("Cancelar") }
                Text("${selectedVisible.size}/${visibleItems.size}", Modifier.weight(1f))
                // Replaces the selection with every listed song; group lists give an empty set.
                TextButton(onClick = { onSelect(stableUris) }, enabled = !deleting) { Text("Todos") }
                TextButton(
                    onClick = { addPlaylistItems = selectedVisible },
                    enabled = !deleting && selectedVisible.isNotEmpty()
                ) { Text("Playlist") }
                TextButton(
                    onClick = { onShare(selectedVisible) },
                    enabled = !deleting && selectedVisible.isNotEmpty()
                ) { Text("Compartilhar") }
                TextButton(
                    onClick = { onDelete(selectedVisible) },
                    enabled = !deleting && selectedVisible.isNotEmpty()
                ) { Text("Excluir") }
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).height(IntrinsicSize.Min),
            verticalAlignment = Alignment.CenterVertically
        ) {
            LibraryViewSelector(view, enabled = !deleting, onClick = { showViews = true }, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(12.dp))
            SquareIcon(PlayXIcons.playlist, "Fila de reprodução", { showQueue = true }, modifier = Modifier.width(52.dp).fillMaxHeight().testTag("libraryQueueButton"))
        }
        val itemSpacing = if (browsingGroups) 12.dp else 6.dp
        // Keeps the gap above the header plus the gap below it at 12dp in both modes: 6 + 6 in
        // song lists, 0 + 12 in group lists.
        val listTopPadding = 12.dp - itemSpacing
        LazyColumn(
            modifier = Modifier.weight(1f).testTag("libraryList"),
            listState,
            PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(itemSpacing)
        ) {
            // The header is item 0, so scrollToItem(0) after a view change brings the search box
            // back into view.
            item(key = "header", contentType = "header") {
                Column(Modifier.padding(top = listTopPadding)) {
                    OutlinedTextField(
                        value = searchText,
                        onValueChange = { searchText = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Buscar") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() })
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        FilterChip(
                            selected = formatFilter == 1,
                            onClick = { formatFilter = if (formatFilter == 1) 0 else 1 },
                            label = { Text("MP3") }
                        )
                        Spacer(Modifier.width(8.dp))
                        FilterChip(
                            selected = formatFilter == 2,
                            onClick = { formatFilter = if (formatFilter == 2) 0 else 2 },
                            label = { Text("Outros formatos") }
                        )
                        Spacer(Modifier.weight(1f))
                        Box {
                            TextButton(onClick = { showSort = true }) { Text("Ordenar") }
                            DropdownMenu(expanded = showSort, onDismissRequest = { showSort = false }) {
                                DropdownMenuItem(text = { Text("Nome (A-Z)") }, onClick = { sortMode = 0; showSort = false })
                                DropdownMenuItem(text = { Text("Nome (Z-A)") }, onClick = { sortMode = 1; showSort = false })
                            }
                        }
                    }
                }
            }
            when {
                showingPlaylists -> {
                    item(key = "playlistActions") {
                        // renamingPlaylist is cleared so the name dialog starts empty and creates
                        // a new playlist.
                        TextButton(onClick = { renamingPlaylist = false; creatingPlaylist = true }) { Text("Nova playlist") }
                    }
                    items(musicLibrary.playlists, key = { it.id }) { playlist ->
                        ListItem(
                            headlineContent = { Text(playlist.name) },
                            supportingContent = { Text("${playlistCounts[playlist.id] ?: 0} faixas") },
                            modifier = Modifier.clickable { selectedGroup = playlist.id }
                        )
                    }
                }
                browsingGroups -> {
                    val loaded = groups
                    if (loaded == null) item(key = "loading") { LinearProgressIndicator(Modifier.fillMaxWidth()) }
                    else items(loaded, key = { it.first }) { (name, tracks) ->
                        ListItem(
                            headlineContent = { Text(name) },
                            supportingContent = { Text("${tracks.size} faixas") },
                            modifier = Modifier.clickable { selectedGroup = name }
                        )
                    }
                }
                else -> {
                    if (selectedPlaylist != null) item(key = "playlistHeader") {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(selectedPlaylist.name, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                            TextButton(
                                onClick = {
                                    importPlaylistId = selectedPlaylist.id
                                    pickAudio.launch(arrayOf("audio/*"))
                                },
                                enabled = !importing
                            ) { Text("Importar") }
                            // Both flags are set so the dialog opens with the current name and
                            // renames instead of creating.
                            TextButton(onClick = { renamingPlaylist = true; creatingPlaylist = true }) { Text("Renomear") }
                            TextButton(onClick = { showDeletePlaylist = true }) { Text("Excluir") }
                        }
                    }
                    if (visible == null) item(key = "loading") { LinearProgressIndicator(Modifier.fillMaxWidth()) }
                    else itemsIndexed(visibleItems, key = { _, item -> item.uri }) { index, item ->
                        ListItem(
                            headlineContent = { Text(item.name) },
                            trailingContent = {
                                if (selecting) {
                                    Checkbox(checked = item.uri in selectedUris, onCheckedChange = { onToggle(item.uri) })
                                } else {
                                    // Each row keeps its own menu state, keyed by the item's uri.
                                    var menuOpen by remember { mutableStateOf(false) }
                                    Box {
                                        TextButton(onClick = { menuOpen = true }, enabled = !deleting) { Text("\u22ee") }
                                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                                            DropdownMenuItem(
                                                text = { Text("Compartilhar") },
                                                onClick = { menuOpen = false; onShare(listOf(item)) }
                                            )
                                            DropdownMenuItem(
                                                text = { Text("Adicionar a playlist") },
                                                onClick = { menuOpen = false; addPlaylistItems = listOf(item) }
                                            )
                                            DropdownMenuItem(
                                                text = { Text("Extrair áudio") },
                                                enabled = extractionEnabled,
                                                onClick = { menuOpen = false; onExtract(item) }
                                            )
                                            DropdownMenuItem(
                                                text = { Text("Excluir") },
                                                onClick = { menuOpen = false; onDelete(listOf(item)) }
                                            )
                                        }
                                    }
                                }
                            },
                            colors = if (item.uri == currentUri) {
                                ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
                            } else {
                                ListItemDefaults.colors()
                            },
                            modifier = Modifier.combinedClickable(
                                enabled = !deleting,
                                onClick = { if (selecting) onToggle(item.uri) else playback.play(visibleItems, index) },
                                onLongClick = { if (!selecting) onBeginSelection(item.uri) }
                            )
                        )
                    }
                }
            }
        }
    }
    if (showViews) LibraryViewsDialog(
        view = view,
        onSelect = {
            onEndSelection()
            view = it
            selectedGroup = null
            searchText = ""
            showViews = false
        },
        onDismiss = {
            showViews = false
        })
    if (showQueue) MusicQueueDialog(playback) { showQueue = false }
    if (creatingPlaylist) PlaylistNameDialog(
        if (renamingPlaylist) selectedPlaylist?.name ?: "" else "",
        { name ->
            if (renamingPlaylist && selectedPlaylist != null) playback.renamePlaylist(selectedPlaylist.id, name)
            else playback.createPlaylist(name)
        },
        {
            creatingPlaylist = false
        }
    )

    // Hidden if the playlist no longer exists. Confirming also clears selectedGroup to return to
    // the playlist list.
    if (showDeletePlaylist && selectedPlaylist != null) PlayXDialog(
        icon = PlayXIcons.delete, title = "Excluir playlist?", body = "A lista será removida. Os arquivos continuarão na biblioteca.",
        confirm = "Excluir", onConfirm = { playback.deletePlaylist(selectedPlaylist.id); showDeletePlaylist = false; selectedGroup = null },
        onDismiss = { showDeletePlaylist = false }, cancel = "Cancelar", collapse = true
    )
    // A non-null list opens the picker for those songs; dismissing clears it.
    addPlaylistItems?.let { items -> PlaylistPickerDialog(playback, items) { addPlaylistItems = null } }
}
