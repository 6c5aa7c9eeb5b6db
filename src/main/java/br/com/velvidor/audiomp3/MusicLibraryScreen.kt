/*
 * Shows a music library screen in Jetpack Compose. It has a view selector, a debounced search box,
 * a format filter and one lazy list, and the list shows playlists, artist, album or folder groups,
 * or individual song cards. MusicLibraryScreen holds the UI state in saveable or remembered
 * holders, computes the grouped and the filtered and sorted lists on a background dispatcher, and
 * passes those holders to small row classes that read them while composing each list item.
 * Selection state comes from the caller and is changed only through its callbacks. Playlist
 * changes, imports, queueing and favorites go through PlaybackViewModel. The system document
 * picker serves both to import audio into the open playlist and to locate a missing file again.
 * LibrarySelectionCard draws each song as a card that plays a short wave sweep when it becomes
 * selected.
 */
package br.com.velvidor.audiomp3

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlaylistPlay
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each position is a view number used as a plain integer everywhere below: 0 files, 1 favorites, 2
 * playlists, 3 recent, 4 most played, 5 artists, 6 albums, 7 folders. musicViewIcon, groupKey, the
 * list header and MusicLibraryScreen all compare against these numbers, so reordering the list
 * changes behaviour and not only the labels.
 */
val musicViews = listOf("Arquivos", "Favoritos", "Playlists", "Recentes", "Mais tocadas", "Artistas", "Álbuns", "Pastas")

/**
 * Screen entry point. The caller owns the selection (selectedUris, selecting) and the deleting
 * flag and changes them in response to onToggle, onSelect, onBeginSelection and onEndSelection.
 * The screen owns view, filter, sort, search and dialog state. Lists are recomputed in effects
 * whenever their inputs change. While they load, the list shows a loading item instead of stale
 * rows.
 */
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
    // Kept as a State object and not only unwrapped, because LibraryItemContent and
    // PlaylistCountsTask receive it and read the current value when they run.
    val musicLibraryState = playback.musicLibrary.collectAsStateWithLifecycle()
    val musicLibrary by musicLibraryState
    // Never read directly in this composable; only the derivedStateOf below reads it.
    val playbackState = playback.state.collectAsStateWithLifecycle()
    // state is read only inside derivedStateOf, so other playback state changes don't recompose
    // this screen; only a new current item or play state does.
    val currentPlayback = remember { derivedStateOf { playbackPair(playbackState) } }
    // Format filter index matching LibraryFilterSwitch: 0 keeps everything, 1 keeps only MP3
    // items, 2 keeps every item whose format is not MP3. Saveable, so it survives recreation.
    val formatFilterState = rememberSaveable { mutableIntStateOf(0) }
    var formatFilter by formatFilterState
    // Index into musicViews. Saveable, so the chosen view survives rotation and process
    // recreation.
    val viewState = rememberSaveable { mutableIntStateOf(0) }
    var view by viewState
    // Null while a group or playlist list is shown. In the playlists view it holds a playlist id,
    // which selectedPlaylist matches. In other group views it holds whatever GroupSelectAction
    // stores, and the detail header shows that value as its title when no playlist matches.
    val selectedGroupState = rememberSaveable { mutableStateOf<String?>(null) }
    var selectedGroup by selectedGroupState
    // Sort index chosen in sortMenuItems: 0 recent, 1 name, 2 artist, 3 duration, 4 size.
    val sortState = rememberSaveable { mutableIntStateOf(0) }
    var sortMode by sortState
    // searchText is what the field shows on every keystroke. query is the trimmed copy that the
    // grouping and filtering code actually read.
    val searchState = rememberSaveable { mutableStateOf("") }
    var searchText by searchState
    val queryState = rememberSaveable { mutableStateOf("") }
    var query by queryState
    // Dialog and menu flags use plain remember, so a configuration change closes them.
    var showViews by remember { mutableStateOf(false) }
    val showSort = remember { mutableStateOf(false) }
    var showQueue by remember { mutableStateOf(false) }
    // creatingPlaylist shows PlaylistNameDialog. renamingPlaylist decides whether saving renames
    // selectedPlaylist or creates a new playlist, and whether the dialog starts with the playlist
    // name.
    val creatingState = remember { mutableStateOf(false) }
    var creatingPlaylist by creatingState
    val renamingState = remember { mutableStateOf(false) }
    var renamingPlaylist by renamingState
    val showDeletePlaylistState = remember { mutableStateOf(false) }
    var showDeletePlaylist by showDeletePlaylistState
    // playlistMenu opens the open playlist's dropdown. importRequested is a one-shot request
    // raised by the header's add button and reset by the LaunchedEffect that launches the picker.
    val playlistMenu = remember { mutableStateOf(false) }
    val importRequested = remember { mutableStateOf(false) }
    // Non-null while PlaylistPickerDialog is open; it holds the items to add to a playlist.
    val addPlaylistItemsState = remember { mutableStateOf<List<LibraryItem>?>(null) }
    var addPlaylistItems by addPlaylistItemsState
    // Files waiting for the delete confirmation.
    val pendingDelete = remember { mutableStateOf<List<LibraryItem>>(emptyList()) }

    val focusManager = LocalFocusManager.current
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val snackbarHost = remember { SnackbarHostState() }
    val context = LocalContext.current

    // Target playlist for the audio picker. It is saveable so it is still known when the picker
    // result arrives after the activity was recreated.
    var importPlaylistId by rememberSaveable { mutableStateOf<String?>(null) }
    // True while importAudio runs. It shows the progress bar and keeps the import effect from
    // launching a second picker.
    var importing by remember { mutableStateOf(false) }
    // The target id is read and cleared before the null check, so a cancelled pick leaves no stale
    // target behind. importAudio returns the text shown in the snackbar. The finally block hides
    // the progress bar even if importAudio throws, although in that case no snackbar is shown.
    val pickAudio = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val playlistId = importPlaylistId
        importPlaylistId = null
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            importing = true
            val message = try {
                playback.importAudio(context, uri, playlistId)
            } finally {
                importing = false
            }
            snackbarHost.showSnackbar(message)
        }
    }
    // The library uri whose file is being located again; saveable so it survives the system picker.
    val recoveryUri = rememberSaveable { mutableStateOf<String?>(null) }
    // True while a relink runs; it disables the "Localizar arquivo" menu entry.
    val recovering = remember { mutableStateOf(false) }
    // Second picker, used only to relink missing files; recoverFileAction handles its result.
    val recoverFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        recoverFileAction(scope, recoveryUri, recovering, context, playback, snackbarHost, uri)
    }

    // Non-null only in the playlists view when selectedGroup equals an existing playlist id. For
    // artist, album or folder groups it stays null, which hides the playlist-only menu entries.
    val selectedPlaylist = musicLibrary.playlists.firstOrNull { it.id == selectedGroup && view == 2 }
    // Debounces the search box before it becomes the query that filters the list.
    LaunchedEffect(searchText) { delay(250); query = searchText.trim(); onEndSelection() }
    // Any change of view, group, format filter or sort ends selection mode and jumps back to the
    // top. Because this also runs on the first composition, the list starts at the top even after
    // recreation.
    LaunchedEffect(view, selectedGroup, formatFilter, sortMode) {
        onEndSelection()
        listState.scrollToItem(0)
    }
    LaunchedEffect(musicLibrary.playlists) {
        // A playlist that no longer exists closes its detail level.
        if (view == 2 && selectedGroup != null && selectedPlaylist == null) selectedGroup = null
    }
    // Back first leaves selection mode and otherwise closes the open group. While a deletion runs
    // during selection, back is still intercepted but does nothing, so the user cannot leave
    // mid-delete.
    BackHandler(selecting || selectedGroup != null) {
        when {
            selecting -> if (!deleting) onEndSelection()
            else -> selectedGroup = null
        }
    }

    // Example trace with formatFilter 2: for an MP3 item, (true) == (false) is false, so the item
    // is dropped; for any other format, (false) == (false) keeps it. Recomputed only when the
    // library or the filter changes.
    val filterMatch = remember(library, formatFilter) {
        library.filter { formatFilter == 0 || (it.format == MediaFormat.MP3) == (formatFilter == 1) }
    }
    // browsingGroups covers the top level of views 2, 5, 6 and 7. showingPlaylists is the playlist
    // case among them, which is rendered from the playlist list instead of from groups.
    val browsingGroups = view in listOf(2, 5, 6, 7) && selectedGroup == null
    val showingPlaylists = view == 2 && selectedGroup == null
    // Counts are produced only while the playlist list is visible; elsewhere the map is empty so
    // no work is done. The producer restarts when the filtered list, the playlists or the
    // visibility flag change. Rows show 0 until the map arrives.
    val playlistCounts = produceState(emptyMap<String, Int>(), filterMatch, musicLibrary.playlists, showingPlaylists) {
        value = if (!showingPlaylists) emptyMap() else PlaylistCountsTask(filterMatch, musicLibraryState)()
    }
    // Null means still computing and shows the loading item. It also stays null in view 2, whose
    // rows come from the playlists. groupLibraryItems reads viewState and queryState directly, so
    // the view and query keys are what make it recompute. The work runs on Dispatchers.Default.
    val groups by produceState<List<Pair<String, List<LibraryItem>>>?>(null, filterMatch, view, query, browsingGroups) {
        value = if (browsingGroups && view != 2) withContext(Dispatchers.Default) {
            groupLibraryItems(filterMatch, viewState, queryState)
        } else null
    }
    // Only the data the current view needs is passed on. In the other views these are equal empty
    // collections, so toggling a favorite or a history update does not restart the filter effect
    // there.
    val relevantFavorites = if (view == 1) musicLibrary.favorites else emptySet()
    val relevantHistory = if (view == 3 || view == 4) musicLibrary.history else emptyMap()
    // Recreated as null whenever view, group, filter, sort or query change, so the list shows the
    // loading item instead of rows from the previous view. A library change alone keeps the old
    // rows until the new result replaces them.
    val visibleState = remember(view, selectedGroup, formatFilter, sortMode, query) {
        mutableStateOf<List<LibraryItem>?>(null)
    }
    val visible by visibleState
    // filterAndSortLibrary receives the state holders and reads view, group, query and sort from
    // them. A key change cancels the running computation before a new one starts, so an older
    // result cannot overwrite a newer one.
    LaunchedEffect(filterMatch, view, selectedGroup, sortMode, query, relevantFavorites, relevantHistory, selectedPlaylist) {
        visibleState.value = withContext(Dispatchers.Default) {
            filterAndSortLibrary(selectedPlaylist, filterMatch, relevantFavorites, relevantHistory, viewState, selectedGroupState, queryState, sortState)
        }
    }
    // Empty both while loading and when nothing matches; the visible null check tells these two
    // cases apart.
    val visibleItems = visible.orEmpty()
    // Group lists hold no selectable songs.
    val stableUris = remember(browsingGroups, visibleItems) {
        if (browsingGroups) emptySet() else visibleItems.map(LibraryItem::uri).toSet()
    }
    // Selected items that are present in the current list, in list order. The selection bar counts
    // and acts on these, not on the raw selectedUris.
    val selectedVisible = remember(visibleItems, selectedUris) {
        visibleItems.filter {
                    it.uri in selectedUris
        }
    }
    // Drops selected songs that are no longer in the loaded list.
    LaunchedEffect(stableUris, selectedUris, deleting, visible) {
        // Example: with selectedUris {a, b} and the list now holding {a, c}, onSelect receives
        // {a}. The check is skipped while the list is loading, so the null state does not wipe the
        // selection. It is also skipped during a deletion, so the items being deleted stay
        // selected until it ends.
        if (visible != null && !deleting && selectedUris.any { it !in stableUris }) {
            onSelect(selectedUris intersect stableUris)
        }
    }

    // Top to bottom: the snackbar host, the import progress bar, the selection bar (only in
    // selection mode), the view selector row and the list, which takes the remaining height.
    Column {
        SnackbarHost(snackbarHost)
        if (importing) LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth()
        )
        if (selecting) Surface(
            color = MaterialTheme.colorScheme.primaryContainer
        ) {
            // selected and toggled both come from selectedVisible. Adding to a playlist opens
            // PlaylistPickerDialog with those items.
            selectionBarContent(
                onClearSelection = onEndSelection,
                isBusy = deleting,
                selected = selectedVisible,
                all = visibleItems,
                onShare = onShare,
                onDelete = onDelete,
                // Replaces the selection with every listed song, or clears it when all are selected.
                onToggle = { items -> onSelect(items.map(LibraryItem::uri).toSet()) },
                toggled = selectedVisible.toSet(),
                pending = pendingDelete,
                onAddToPlaylist = { addPlaylistItems = selectedVisible },
            )
        }
        // IntrinsicSize.Min makes the row as tall as its tallest child, so the queue button's
        // fillMaxHeight matches the selector card, which is at least 58 dp high.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).height(IntrinsicSize.Min),
            verticalAlignment = Alignment.CenterVertically
        ) {
            LibraryViewSelector(view, enabled = !deleting, onClick = { showViews = true }, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(12.dp))
            SquareIcon(PlayXIcons.Playlist, "Fila de reprodução", { showQueue = true }, modifier = Modifier.width(52.dp).fillMaxHeight().testTag("libraryQueueButton"))
        }
        // Example: in group lists the spacing is 12 dp and the header's top padding is 0 dp; in
        // song lists the spacing is 6 dp and the top padding is 6 dp.
        val itemSpacing = if (browsingGroups) 12.dp else 6.dp
        val listTopPadding = 12.dp - itemSpacing
        // listState and the PaddingValues are passed by position as the state and contentPadding
        // parameters.
        LazyColumn(
            modifier = Modifier.weight(1f).testTag("libraryList"),
            listState,
            PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(itemSpacing)
        ) {
            // Fixed key and content type, so the search field keeps its identity and focus while
            // the items below it change.
            item(key = "header", contentType = "header") {
                Column(Modifier.padding(top = listTopPadding)) {
                    OutlinedTextField(
                        value = searchText,
                        onValueChange = { updateSearchQuery(searchState, it) },
                        modifier = Modifier.fillMaxWidth().testTag("librarySearch"),
                        placeholder = MusicLibraryScreenLambdas.searchPlaceholder,
                        leadingIcon = MusicLibraryScreenLambdas.searchIcon,
                        trailingIcon = { clearSearchButton(searchState) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { clearFocusOnAction(focusManager) })
                    )
                }
            }
            // The filter row is always the second list item, in every view.
            filtersInlineItem(formatFilterState, deleting, 0.dp)
            when {
                // Exactly one branch runs per composition. That is why the "empty" and "loading"
                // keys can repeat across branches without two items sharing a key in the same
                // list.
                showingPlaylists -> {
                    createPlaylistInlineAction(renamingState, creatingState)
                    // An empty playlist list still shows the "Criar playlist" action above the
                    // empty message.
                    if (musicLibrary.playlists.isEmpty()) item(key = "empty", content = MusicLibraryScreenLambdas.noPlaylistsItem)
                    else {
                        // Rows are keyed by playlist id, so renaming or reordering keeps each
                        // row's remembered click action with its playlist.
                        val playlistRow = PlaylistItemContent(musicLibrary.playlists, selectedGroupState, searchState, playlistCounts)
                        items(musicLibrary.playlists.size, key = { playlistKey(musicLibrary.playlists[it]) }) { index ->
                            with(playlistRow) { invoke(index) }
                        }
                    }
                }
                browsingGroups -> {
                    // groups is copied into a local value so the size, the key lambda and the rows
                    // all read the same list.
                    val loaded = groups
                    if (loaded == null) item(key = "loading", content = MusicLibraryScreenLambdas.groupsLoadingItem)
                    else if (loaded.isEmpty()) item(key = "empty", content = MusicLibraryScreenLambdas.noGroupsItem)
                    else items(loaded.size, key = { pairKey(loaded[it]) }) { index ->
                        with(GroupItemContent(loaded, selectedGroupState, searchState, viewState)) { invoke(index) }
                    }
                }
                else -> {
                    // Back, the group or playlist name and, for a playlist, import and its menu.
                    if (selectedGroup != null) playlistInlineItem(0.dp, selectedGroupState, selectedPlaylist, viewState, importRequested, importRequested, playlistMenu)
                    // The menu is a separate list item with an always-expanded DropdownMenu.
                    // Dismissing it clears playlistMenu. "Renomear" sets renaming before opening
                    // the name dialog, so the dialog starts with the playlist's name.
                    if (selectedPlaylist != null && playlistMenu.value) item(key = "playlistMenu") {
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopEnd) {
                            DropdownMenu(expanded = true, onDismissRequest = { playlistMenu.value = false }) {
                                DropdownMenuItem(
                                    text = { Text("Renomear") },
                                    leadingIcon = MusicLibraryScreenLambdas.renamePlaylistIcon,
                                    onClick = { playlistMenu.value = false; renamingPlaylist = true; creatingPlaylist = true }
                                )
                                DropdownMenuItem(
                                    text = { Text("Excluir") },
                                    leadingIcon = MusicLibraryScreenLambdas.deletePlaylistIcon,
                                    onClick = { playlistMenu.value = false; showDeletePlaylist = true }
                                )
                            }
                        }
                    }
                    // Loading shows a progress bar. An empty result shows a message that depends
                    // on the view.
                    if (visible == null) item(key = "loading", content = MusicLibraryScreenLambdas.itemsLoadingItem)
                    else if (visibleItems.isEmpty()) item(key = "empty") { emptyItem(viewState) }
                    else {
                        // The header shows the item count, the sort menu and the play-all and
                        // enqueue-all buttons.
                        item(key = "listHeader") { MusicLibraryListHeader(0.dp, visibleItems, viewState, deleting, showSort, sortState, playback) }
                        // visibleItems is passed twice: once as the rows to index and once as the
                        // play context for taps. Per-item deletion is routed into pendingDelete,
                        // so it goes through the confirmation dialog below instead of calling
                        // onDelete directly.
                        val itemRow = LibraryItemContent(
                            visibleItems, selecting, selectedUris, deleting, onToggle, playback, visibleItems,
                            focusManager, onBeginSelection, musicLibraryState, currentPlayback, viewState,
                            recoveryUri, recoverFile, selectedPlaylist, onShare, extractionEnabled, onExtract,
                            { pendingDelete.value = it }, recovering, addPlaylistItemsState
                        )
                        // Rows are keyed by uri, so each row's menu state follows its item when
                        // the list is re-sorted; uris must be unique in the list.
                        items(visibleItems.size, key = { libraryItemKey(visibleItems[it]) }) { index ->
                            with(itemRow) { invoke(index) }
                        }
                    }
                }
            }
        }
    }
    // The header's add button picks audio files to import into the open playlist.
    LaunchedEffect(importRequested.value) {
        // The effect runs on every change of the flag, including its first false value and the
        // reset itself; only a true request in an open playlist with no running import launches
        // the picker. The playlist id is stored before launch so the result callback knows where
        // to import.
        if (importRequested.value && selectedPlaylist != null && !importing) {
            importPlaylistId = selectedPlaylist.id
            pickAudio.launch(arrayOf("audio/*"))
        }
        // Always reset, even when the request was ignored, so a request made during an import is
        // dropped rather than replayed later.
        importRequested.value = false
    }
    // Choosing a view ends selection and clears the group and the search text. The view, group and
    // text changes then retrigger the effects that recompute the list.
    if (showViews) LibraryViewsDialog(
        selected = view,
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
    // The queue dialog is independent of the list; closing it only clears the flag.
    if (showQueue) MusicQueueDialog(playback) { showQueue = false }
    // In rename mode the dialog starts with the playlist name, or an empty string if the playlist
    // has gone. savePlaylist's boolean result decides whether the dialog closes.
    if (creatingPlaylist) PlaylistNameDialog(
        if (renamingPlaylist) selectedPlaylist?.name ?: "" else "",
        { name -> savePlaylist(selectedPlaylist, playback, renamingState, name) },
        {
            // Only the dialog flag is cleared. renamingPlaylist keeps its value until the "Criar
            // playlist" action or the rename menu sets it again.
            closeCreateDialog(creatingState)
        }
    )

    // Requires both the flag and a playlist that still exists. Confirming deletes the playlist,
    // closes the dialog and returns to the playlist list.
    if (showDeletePlaylist && selectedPlaylist != null) PlayXDialog(
        icon = PlayXIcons.Delete, title = "Excluir playlist?", text = "A lista será removida. Os arquivos continuarão na biblioteca.",
        confirmLabel = "Excluir", onConfirm = { deletePlaylistAndClose(playback, selectedPlaylist, showDeletePlaylistState, selectedGroupState) },
        onDismiss = { showDeletePlaylist = false }, dismissLabel = "Cancelar", destructive = true
    )
    // Files are deleted only after this confirmation.
    if (pendingDelete.value.isNotEmpty()) PlayXDialog(
        icon = PlayXIcons.Delete, title = "Excluir arquivos?", text = "${pendingDelete.value.size} arquivo(s) serão apagados do aparelho.",
        confirmLabel = "Excluir", onConfirm = { onDelete(pendingDelete.value); pendingDelete.value = emptyList() },
        onDismiss = { pendingDelete.value = emptyList() }, dismissLabel = "Cancelar", destructive = true
    )
    // The picker stays open while addPlaylistItems is non-null; its dismiss callback clears it.
    addPlaylistItems?.let { items -> PlaylistPickerDialog(playback, items) { addPlaylistItems = null } }
}

/**
 * Card that shows the current view's icon and name and opens LibraryViewsDialog when tapped.
 * selected must be a valid musicViews index, or the name lookup throws. It is disabled while a
 * deletion runs.
 */
@Composable
fun LibraryViewSelector(
    selected: Int,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier
) {
    // One accent color is shared by the icon tile, its tint and the chevron.
    val accent = MaterialTheme.colorScheme.primary
    Surface(
        onClick = onClick,
        modifier = modifier.testTag("libraryCategorySelector"),
        enabled = enabled,
        shape = PlayXCorner,
        color = MaterialTheme.colorScheme.surface,
        border = ThemeControlBorder
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 58.dp)
                .background(ThemeControlGradient)
                .padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon tile uses the accent at 10 percent alpha behind the icon tinted with the
            // full accent.
            Surface(
                modifier = Modifier.size(36.dp),
                shape = PlayXCorner,
                color = accent.copy(alpha = 0.10f)
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        musicViewIcon(selected),
                        contentDescription = null,
                        tint = accent,
                        modifier = Modifier.size(19.dp)
                    )
                }
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "BIBLIOTECA",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.4.sp
                )
                // Single line with an ellipsis, so long view names never change the card height.
                Text(
                    text = musicViews[selected],
                    modifier = Modifier.padding(top = 2.dp),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            Icon(
                PlayXIcons.ChevronDown,
                contentDescription = "Escolher categoria",
                tint = accent,
                modifier = Modifier.size(17.dp)
            )
        }
    }
}

/** One icon per entry of musicViews, by the same index. */
fun musicViewIcon(index: Int): ImageVector = when (index) {
    // Index 0 and any out-of-range index fall through to the Library icon.
    1 -> PlayXIcons.Favorite
    2 -> PlayXIcons.Playlist
    3 -> PlayXIcons.History
    4 -> PlayXIcons.Equalizer
    5 -> PlayXIcons.Music
    6 -> PlayXIcons.Album
    7 -> PlayXIcons.Folder
    else -> PlayXIcons.Library
}

/**
 * Lists every view as a two-column choice grid. onSelect receives the chosen index, and the caller
 * decides whether the panel closes.
 */
@Composable
fun LibraryViewsDialog(
    selected: Int,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    MusicGradientPanel(
        title = "Sua biblioteca",
        subtitle = "Escolha uma categoria",
        onDismiss = onDismiss,
        closeDescription = "Fechar categorias"
    ) {
        // weight with fill = false lets the list shrink to its content but scroll inside the panel
        // when it is taller than the space available.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(4.dp)
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Each choice gets a test tag with its index, and the icons come from
                // musicViewIcon in the same order as the labels.
                ChoiceGroup(
                    labels = musicViews,
                    selectedIndex = selected,
                    onSelect = onSelect,
                    columns = 2,
                    itemModifier = { index: Int -> Modifier.testTag("library-category-$index") },
                    icons = musicViews.indices.map(::musicViewIcon),
                    containerColor = Color.Transparent
                )
            }
        }
    }
}

/**
 * Three-way format chip group. Tapping the chip that is already selected does not call onSelect,
 * so the list state is not written when nothing changes.
 */
@Composable
fun LibraryFilterSwitch(
    selected: Int,
    onSelect: (Int) -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // Index order must match the filterMatch check in MusicLibraryScreen: 0 all, 1 MP3, 2 every
    // other format.
    val labels = listOf("Todos", "Áudio", "Vídeo")
    ChoiceGroup(
        labels = labels,
        selectedIndex = selected,
        onSelect = { index ->
            if (selected != index) onSelect(index)
        },
        modifier = modifier.semantics { contentDescription = "Filtrar biblioteca" },
        enabled = enabled,
        icons = listOf(PlayXIcons.AllMedia, PlayXIcons.AudioWaveform, PlayXIcons.Video),
        itemModifier = { index -> Modifier.testTag("libraryFilter$index") },
    )
}

private fun readPendingUri(state: MutableState<String?>): String? {
    return state.value
}

/**
 * Reading state.value inside derivedStateOf records the dependency. Pair equality means the
 * derived value changes only when the current uri or the playing flag changes.
 */
private fun playbackPair(state: State<PlaybackState>): Pair<String?, Boolean> {
    val value = state.value
    return value.current?.uri to value.playing
}

/**
 * Result handler of the relink picker. It uses the uri stored by RecoverItemAction, and it acts
 * only when both that uri and the picked uri are non-null.
 */
private fun recoverFileAction(
    scope: CoroutineScope,
    pendingRecoveryUri: MutableState<String?>,
    isRecovering: MutableState<Boolean>,
    context: Context,
    playbackViewModel: PlaybackViewModel,
    snackbarHostState: SnackbarHostState,
    uri: Uri?
) {
    // The pending item's URI is read and then cleared before the chosen URI is checked, so a null
    // URI (picker dismissed) still drops the request instead of leaving it pending.
    val original = readPendingUri(pendingRecoveryUri)
    writePendingUri(pendingRecoveryUri, null)
    if (uri != null && original != null) {
        // Set before the coroutine starts, so the menu entry is disabled from the next frame.
        // RecoverFileTask also receives the holder.
        writeFlag(isRecovering, true)
        scope.launch {
            try {
                // The library relinks the item to the chosen file (RecoverFileTask reports the
                // result in the snackbar).
                RecoverFileTask(context, uri, playbackViewModel, original, snackbarHostState, isRecovering)()
            } finally {
                // Cleared in finally, so a failed or cancelled relink still re-enables the menu
                // entry.
                writeFlag(isRecovering, false)
            }
        }
    }
}

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Confirm path: onConfirm runs only when not busy. Dismiss path: the given text state is set to
 * null and onConfirm is not called.
 */
private fun confirmOrClearAction(
    isConfirmation: Boolean,
    isBusy: Boolean,
    onConfirm: () -> Unit,
    onDismiss: MutableState<String?>
) {
    if (isConfirmation) {
        if (!isBusy) {
            onConfirm()
        }
    } else {
        writeText(onDismiss, null)
    }
}

// Mode 5 groups by artist, mode 6 by album and artist, any other mode by folder.
internal fun groupKey(groupMode: MutableIntState, item: LibraryItem): String {
    // The mode is read from the state when called, not captured. Example in mode 6: a blank album
    // with artist "X" gives "Álbum desconhecido · X". Items with the same resulting string share
    // one group.
    return when (readGroupMode(groupMode)) {
        5 -> {
            // A blank artist counts as missing.
            item.artist.ifBlank { "Artista desconhecido" }
        }
        6 -> {
            val album = item.album.ifBlank { "Álbum desconhecido" }
            val artist = item.artist.ifBlank { "Artista desconhecido" }
            "$album · $artist"
        }
        else -> {
            // A blank folder goes into one shared fallback group.
            item.folder.ifBlank { "Pasta não identificada" }
        }
    }
}

private fun readGroupMode(state: MutableIntState): Int {
    return state.intValue
}

/**
 * Action row for selection mode: clear, count, add to playlist, two delete buttons, share and
 * select-all. Every action is disabled while busy. The first delete button only stores the
 * selection in pending for the confirmation dialog; the second calls onDelete with the selection
 * directly and shows a spinner while busy.
 */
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
    pending: MutableState<List<LibraryItem>>,
    onAddToPlaylist: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .testTag("librarySelectionBar"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onClearSelection, enabled = !isBusy) {
            Icon(
                imageVector = ImageVector.vectorResource(R.drawable.ic_close_24),
                contentDescription = "Ações de seleção"
            )
        }
        // Example: 3 of 12 listed songs selected shows "3/12". Selected songs that are no longer
        // listed are not counted.
        Text(
            text = "${selected.size}/${all.size}",
            fontWeight = FontWeight.Bold,
            fontSize = 12.sp,
            modifier = Modifier
                .weight(1f)
                .testTag("librarySelectionCount")
        )
        IconButton(
            onClick = onAddToPlaylist,
            enabled = !isBusy && selected.isNotEmpty(),
            modifier = Modifier.testTag("addSelectedToPlaylist"),
            content = MusicLibraryScreenLambdas.addSelectedToPlaylistIcon
        )
        // Remembered per selection list, so the stored items are the ones shown when the button
        // was tapped.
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
        // Sharing needs every selected item to be available; one missing file disables the button.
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
        // Enabled whenever the list has items, even with nothing selected.
        val canToggleSelection = !isBusy && all.isNotEmpty()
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
            // The icon reflects the same full-selection test used by toggleSelectionAction, apart
            // from the containsAll check.
            toggleIconContent(all = all, selected = selected)
        }
    }
}

private fun setPendingAction(
    selected: List<LibraryItem>,
    pendingDeleteSelection: MutableState<List<LibraryItem>>
) {
    // Any non-empty list written here opens the "Excluir arquivos?" dialog in MusicLibraryScreen.
    writeLibraryItems(pendingDeleteSelection, selected)
}

private fun shareSelectionAction(
    onShareSelection: (List<LibraryItem>) -> Unit,
    selected: List<LibraryItem>
) {
    onShareSelection(selected)
}

private fun deleteSelectionAction(
    selected: List<LibraryItem>,
    onDeleteSelection: (List<LibraryItem>) -> Unit
) {
    onDeleteSelection(selected)
}

/** Selects every listed item, or clears the selection when all of them are already selected. */
private fun toggleSelectionAction(
    selected: List<LibraryItem>,
    all: List<LibraryItem>,
    toggled: Set<LibraryItem>,
    onToggleSelection: (Set<LibraryItem>) -> Unit
) {
    // Example: with all = [a, b], selecting [a, b] passes an empty set and selecting [a] passes
    // {a, b}. MusicLibraryScreen maps the items to their uris before calling onSelect.
    onToggleSelection(if (selected.size == all.size && toggled.containsAll(all)) emptySet() else all.toSet())
}

@Composable
private fun deleteIconContent(isBusy: Boolean) {
    // A running deletion shows progress in place of the icon.
    if (isBusy) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
    else Icon(PlayXIcons.Delete, contentDescription = "Excluir agora")
}

@Composable
private fun toggleIconContent(all: List<LibraryItem>, selected: List<LibraryItem>) {
    // An empty list never counts as fully selected, so it shows "Selecionar todas".
    if (all.isNotEmpty() && selected.size == all.size) Icon(PlayXIcons.DeselectAll, contentDescription = "Limpar seleção")
    else Icon(PlayXIcons.SelectAll, contentDescription = "Selecionar todas")
}

private fun writePendingUri(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun writeText(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun writeLibraryItems(state: MutableState<List<LibraryItem>>, items: List<LibraryItem>) {
    state.value = items
}

/**
 * Thin accessors over state holders; each one only reads or writes the value, with no other
 * effect.
 */
private fun selectedTab(state: MutableIntState): Int = state.intValue
private fun setSelectedTab(state: MutableIntState, value: Int) { state.intValue = value }
private fun selectedSort(state: MutableIntState): Int = state.intValue
private fun setSelectedSort(state: MutableIntState, value: Int) { state.intValue = value }
private fun setCreateOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setSortMenuOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setRenameOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setOptionsOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isRenaming(state: MutableState<Boolean>): Boolean = state.value
private fun setDeleteOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setPendingName(state: MutableState<String?>, value: String?) { state.value = value }
private fun setFilterText(state: MutableState<String>, value: String) { state.value = value }
private fun setPendingItems(state: MutableState<List<LibraryItem>?>, items: List<LibraryItem>?) { state.value = items }
private fun setPlaylistPickerOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }

/**
 * Opening and closing the sort menu only flips the given flag; the DropdownMenu in the list header
 * reads it.
 */
private fun openSortMenu(
    sortMenuOpen: MutableState<Boolean>
) = setSortMenuOpen(sortMenuOpen, true)

private fun closeSortMenu(
    sortMenuOpen: MutableState<Boolean>
) = setSortMenuOpen(sortMenuOpen, false)

@Composable
private fun ColumnScope.sortMenuItems(
    selectedSort: MutableIntState,
    sortMenuOpen: MutableState<Boolean>
) {
    // A label's position is the sort mode it stores, so the order must match what
    // filterAndSortLibrary expects. Picking an entry stores the mode and closes the menu; the
    // checkmark marks the current mode.
    listOf("Recentes", "Nome", "Artista", "Duração", "Tamanho").forEachIndexed { index, label ->
        DropdownMenuItem(
            text = { Text(label) },
            onClick = { setSelectedSort(selectedSort, index); setSortMenuOpen(sortMenuOpen, false) },
            leadingIcon = { if (selectedSort(selectedSort) == index) Icon(PlayXIcons.Check, contentDescription = null) }
        )
    }
}

private fun playFirstAvailable(
    items: List<LibraryItem>,
    playbackViewModel: PlaybackViewModel
) {
    // Starts at the first available item but passes the whole list, unavailable items included, as
    // the play context. Does nothing when no item is available.
    items.firstOrNull { it.available }?.let { playbackViewModel.play(it, items) }
}

private fun enqueueAll(
    playbackViewModel: PlaybackViewModel,
    items: List<LibraryItem>
) = playbackViewModel.enqueue(items)

@Composable
private fun LazyItemScope.emptyItem(view: MutableIntState) {
    // View 1 shows the favorites message; every other view shows the files message.
    MusicEmpty(if (selectedTab(view) == 1) "Nenhum favorito" else "Nenhum arquivo")
}

/**
 * The uri is the list key, which is why uris must be unique among the listed items.
 */
private fun libraryItemKey(item: LibraryItem) = item.uri

private fun applySelection(
    selectedTab: MutableIntState,
    pendingCreateName: MutableState<String?>,
    filterText: MutableState<String>,
    createPlaylistOpen: MutableState<Boolean>,
    value: Int,
    onSelectionChanged: () -> Unit
) {
    // Order: set the tab, clear the pending name and the filter text, close the create dialog, and
    // only then notify the caller, so the caller sees the new state.
    setSelectedTab(selectedTab, value); setPendingName(pendingCreateName, null); setFilterText(filterText, ""); setCreateOpen(createPlaylistOpen, false); onSelectionChanged()
}

private fun closeCreateDialog(
    createPlaylistOpen: MutableState<Boolean>
) = setCreateOpen(createPlaylistOpen, false)

private fun closeRenameDialog(
    renamePlaylistOpen: MutableState<Boolean>
) = setRenameOpen(renamePlaylistOpen, false)

private fun savePlaylist(
    selectedPlaylist: MusicPlaylist?,
    musicViewModel: PlaybackViewModel,
    renamePlaylistOpen: MutableState<Boolean>,
    name: String
): Boolean = if (isRenaming(renamePlaylistOpen)) selectedPlaylist?.let { musicViewModel.music.renamePlaylist(it.id, name) } == true else musicViewModel.music.createPlaylist(name) != null

private fun closeOptions(
    playlistOptionsOpen: MutableState<Boolean>
) = setOptionsOpen(playlistOptionsOpen, false)

/**
 * Clears the selected group as well, returning to the playlist list.
 */
private fun deletePlaylistAndClose(
    musicViewModel: PlaybackViewModel,
    playlist: MusicPlaylist,
    deletePlaylistOpen: MutableState<Boolean>,
    selectedGroup: MutableState<String?>
) { musicViewModel.music.deletePlaylist(playlist.id); setDeleteOpen(deletePlaylistOpen, false); setPendingName(selectedGroup, null) }

private fun closeDeleteDialog(
    deletePlaylistOpen: MutableState<Boolean>
) = setDeleteOpen(deletePlaylistOpen, false)

private fun clearPendingItems(
    pendingPlaylistItems: MutableState<List<LibraryItem>?>
) { setPendingItems(pendingPlaylistItems, null) }

@Composable
private fun MusicGroupRow(title: String, subtitle: String, icon: ImageVector, onClick: () -> Unit) {
    // The whole row is one clickable Surface; the content is laid out separately in
    // MusicGroupRowContent.
    Surface(onClick = onClick, shape = PlayXCorner, color = MaterialTheme.colorScheme.surface, border = ThemeControlBorder) { MusicGroupRowContent(icon, title, subtitle) }
}

/**
 * Name entry dialog for both creating and renaming; the title switches on whether initial is
 * blank. nameState takes initial only on first composition, so a later initial value does not
 * overwrite typed text.
 */
@Composable
fun PlaylistNameDialog(
    initial: String = "",
    onSave: (String) -> Boolean,
    onDismiss: () -> Unit,
) {
    val nameState = rememberSaveable { mutableStateOf(initial) }
    val showError = remember { mutableStateOf(false) }

    // Keeps the dialog open and flags an error when onSave rejects the name.
    val onConfirm = remember(onSave, onDismiss, nameState) {
        {
            // A rejected name keeps the dialog open with the error shown; an accepted one closes
            // it through onDismiss.
            showError.value = !onSave(nameState.value)
            if (!showError.value) onDismiss()
            // Explicit Unit gives the lambda the () -> Unit type that PlayXDialog's onConfirm
            // expects.
            Unit
        }
    }

    PlayXDialog(
        icon = PlayXIcons.Playlist,
        title = if (initial.isBlank()) "Criar playlist" else "Renomear playlist",
        text = "",
        confirmLabel = "Salvar",
        onConfirm = onConfirm,
        onDismiss = onDismiss,
        dismissLabel = "Cancelar",
        content = {
            PlaylistNameField(nameState, showError) { onConfirm() }
        },
    )
}

@Composable
private fun MusicGroupRowContent(icon: ImageVector, title: String, subtitle: String) {
    // Gradient background with 14 dp padding around the icon, a text column that takes the free
    // width, and a trailing chevron.
    Row(modifier = Modifier.fillMaxWidth().background(ThemeControlGradient).padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        MiniIcon(icon)
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            // Titles wrap to two lines before ellipsizing, since group names such as "album ·
            // artist" can be long.
            Text(title, fontWeight = FontWeight.Bold, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            SmallMetadata(subtitle, Modifier.padding(top = 4.dp))
        }
        Icon(PlayXIcons.ChevronRight, null, modifier = Modifier.size(18.dp))
    }
}

/**
 * Empty-state panel with the given title and some space below it.
 */
@Composable
fun MusicEmpty(title: String) {
    DesignPanel {
        Text(title, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp))
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Single-line name input. The Done key runs the same confirm path as the Save button, and the
 * error state is shown and cleared here.
 */
@Composable
internal fun PlaylistNameField(
    nameState: MutableState<String>,
    errorState: MutableState<Boolean>,
    onDone: () -> Unit
) {
    val name = nameState.value
    PlayXTextField(
        value = name,
        onValueChange = {
            // Playlist names are capped at 80 characters; editing clears the error.
            nameState.value = it.take(80)
            errorState.value = false
        },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        label = MusicLibraryScreenLambdas.playlistNameLabel,
        isError = errorState.value,
        supportingText = { if (errorState.value) Text("Informe um nome que ainda não esteja em uso.") },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        shape = PlayXCorner,
        colors = playxTextFieldColors(),
    )
}

/**
 * Lets the user add items to an existing playlist or create a new one containing them. Both
 * "Fechar" and dismissal call onDismiss. A successful add or create also calls onDismiss, closing
 * the picker.
 */
@Composable
fun PlaylistPickerDialog(
    playback: PlaybackViewModel,
    items: List<LibraryItem>,
    onDismiss: () -> Unit
) {
    val libraryState = playback.musicLibrary.collectAsStateWithLifecycle()
    // Controls the nested name dialog opened by "Nova playlist".
    val showNameDialog = remember { mutableStateOf(false) }

    PlayXDialog(
        title = "Adicionar à playlist",
        icon = PlayXIcons.Playlist,
        text = "${items.size} arquivo(s) selecionado(s)",
        onDismiss = onDismiss,
        confirmLabel = "Fechar",
        onConfirm = onDismiss,
        content = {
            PlaylistPickerContent(
                open = showNameDialog,
                uiState = libraryState,
                selected = items,
                viewModel = playback,
                onChanged = onDismiss,
            )
        }
    )

    if (showNameDialog.value) {
        // Keyed on its inputs so the callback never adds stale items or calls an old dismiss
        // handler. True only when the playlist was created with the items.
        val createWithItems = remember(playback, items, onDismiss) {
            { name: String -> createPlaylistFromPicker(playback, items, onDismiss, name) }
        }

        // Closing the name dialog only hides it; the picker stays open unless the create
        // succeeded.
        PlaylistNameDialog(
            onSave = createWithItems,
            onDismiss = { showNameDialog.value = false },
        )
    }
}


/**
 * One button per playlist plus "Nova playlist". Reading the library state here keeps the list and
 * the disabled states in step with playlist changes.
 */
@Composable
private fun PlaylistPickerContent(
  open: MutableState<Boolean>,
  uiState: State<MusicLibraryState>,
  selected: List<LibraryItem>,
  viewModel: PlaybackViewModel,
  onChanged: () -> Unit
) {
  // Read during composition, so a playlist change recomposes this content.
  val pickerState = uiState.readPlaylistPickerState()

  Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    OutlinedButton(
      onClick = { setPlaylistPickerOpen(open, true) },
      modifier = Modifier.fillMaxWidth(),
      shape = PlayXCorner,
      content = MusicLibraryScreenLambdas.newPlaylistButtonContent,
    )

    // Buttons follow the order of the playlists in the library state.
    pickerState.playlists.forEach { playlist ->
      // True when every selected item is already in this playlist (also for an empty selection).
      val alreadyIn = selected.all { it.uri in playlist.uris }
      // Adds every selected uri and then closes the picker. Disabled when the playlist already
      // contains all of them; with a partial overlap it stays enabled.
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
        // The check icon marks playlists that need no change.
        if (alreadyIn) Icon(PlayXIcons.Check, "Já adicionados")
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
  // Creates the playlist with the items already inside it. onChanged runs only on success, so a
  // rejected name leaves both dialogs open.
  val created = viewModel.music.createPlaylist(name, selected.map { it.uri }) != null
  if (created) onChanged()
  return created
}

private fun closePlaylistPicker(open: MutableState<Boolean>) { setPlaylistPickerOpen(open, false) }

private fun State<MusicLibraryState>.readPlaylistPickerState(): MusicLibraryState = value

/**
 * Writes the raw field text; trimming happens later, when the debounce copies it into the query.
 */
fun updateSearchQuery(searchQuery: MutableState<String>, query: String) {
    searchQuery.value = query
}

/**
 * Trailing clear button that appears only when the field has text. Clearing sets searchText to
 * empty, and the query follows after the debounce.
 */
@Composable
fun clearSearchButton(searchQuery: MutableState<String>) {
    if (searchQuery.value.isNotEmpty()) {
        IconButton(onClick = { searchQuery.value = "" }) {
            Icon(Icons.Filled.Clear, contentDescription = "Limpar busca")
        }
    }
}

fun KeyboardActionScope.clearFocusOnAction(
    focusManager: FocusManager,
) {
    // The IME search action only removes focus from the field, because filtering already follows
    // the debounced text.
    focusManager.clearFocus()
}

/**
 * Adds the format chips as a list item without a key. The chips are disabled while `disabled` is
 * true, which MusicLibraryScreen sets during a deletion.
 */
fun LazyListScope.filtersInlineItem(
    selectedFilterIndex: MutableIntState,
    disabled: Boolean,
    bottomPadding: Dp,
) {
    item {
        LibraryFilterSwitch(
            selected = selectedFilterIndex.intValue,
            onSelect = { selectedFilterIndex.intValue = it },
            enabled = !disabled,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = bottomPadding)
                .testTag("libraryFilters")
        )
    }
}

/**
 * Detail header for an open group or playlist: back, the title and, in view 2, add and menu
 * buttons. It writes only the given state holders; the caller reacts to them.
 */
fun LazyListScope.playlistInlineItem(
    bottomPadding: Dp,
    selectedGroup: MutableState<String?>,
    currentPlaylist: MusicPlaylist?,
    view: MutableIntState,
    createPlaylistDialogVisible: MutableState<Boolean>,
    addToPlaylistPickerVisible: MutableState<Boolean>,
    playlistMenuVisible: MutableState<Boolean>,
) {
    item {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = bottomPadding)
                .padding(horizontal = 0.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Back only clears the selected group, so the title still shows currentPlaylist's name if
            // one is set.
            IconButton(onClick = { selectedGroup.value = null }) {
                Icon(PlayXIcons.ChevronLeft, contentDescription = "Voltar", tint = MaterialTheme.colorScheme.onSurface)
            }
            // Shows the playlist name when one is given; otherwise the stored group value, or an
            // empty string.
            Text(
                text = currentPlaylist?.name ?: selectedGroup.value.orEmpty(),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            // The add and menu actions appear only while view holds 2; other views show just back
            // and the title.
            if (view.intValue == 2) {
                // Sets both given flags. MusicLibraryScreen passes importRequested for both, so
                // this tap only raises the import request.
                IconButton(onClick = { createPlaylistDialogVisible.value = true; addToPlaylistPickerVisible.value = true }) {
                    Icon(PlayXIcons.Add, contentDescription = "Importar áudio", tint = MaterialTheme.colorScheme.onSurface)
                }
                // Only opens the menu; MusicLibraryScreen renders the menu as a separate list
                // item.
                IconButton({ playlistMenuVisible.value = true }) {
                    Box {
                        Icon(PlayXIcons.More, contentDescription = "Ações da playlist", tint = MaterialTheme.colorScheme.onSurface)
                    }
                }
            }
        }
    }
}

/**
 * List action that opens the name dialog in create mode. renaming is cleared first, so the dialog
 * starts empty with the "Criar playlist" title.
 */
fun LazyListScope.createPlaylistInlineAction(
    renamingPlaylist: MutableState<Boolean>,
    creatingPlaylist: MutableState<Boolean>,
) {
    item {
        GradientAction(
            label = "Criar playlist",
            icon = PlayXIcons.Add,
            onClick = { renamingPlaylist.value = false; creatingPlaylist.value = true }
        )
    }
}

/**
 * The group name is the key; see the uniqueness rule where the group rows are built.
 */
fun pairKey(entry: Pair<Any, Any?>): Any = entry.first

/**
 * Playlist ids are the keys, so they must be unique in the playlist list.
 */
fun playlistKey(playlist: MusicPlaylist): Any = playlist.id

// Header of the library list: file count, the menu button with its dropdown,
// and the two action buttons below.
@Composable
private fun LazyItemScope.MusicLibraryListHeader(
    bottomPadding: Dp,
    items: List<LibraryItem>,
    view: MutableIntState,
    disabled: Boolean,
    sortMenuOpen: MutableState<Boolean>,
    sortMode: MutableIntState,
    viewModel: PlaybackViewModel
) {
    // Two rows: the item count with the sort button, then play-all and enqueue-all side by side.
    Column(
        modifier = Modifier.padding(bottom = bottomPadding),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "${items.size} arquivos",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp
            )
            // Views 2..4 hide the menu button.
            if (view.intValue !in 2..4) {
                // The Box anchors the DropdownMenu to the sort button.
                Box {
                    TextButton(
                        onClick = { sortMenuOpen.value = true },
                        enabled = !disabled && view.intValue !in 2..4,
                        shape = PlayXCorner
                    ) {
                        MusicLibraryScreenLambdas.sortButtonContent(this)
                    }
                    DropdownMenu(
                        expanded = sortMenuOpen.value,
                        onDismissRequest = { sortMenuOpen.value = false },
                        shape = PlayXCorner,
                        tonalElevation = 0.dp
                    ) {
                        // The chosen sort mode is stored in sortMode; the key change then ends
                        // selection, scrolls to the top and re-sorts the list.
                        sortMenuItems(sortMode, sortMenuOpen)
                    }
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Both buttons are enabled when at least one listed item is available, even if others
            // are missing.
            Surface(
                onClick = { playFirstAvailable(items, viewModel) },
                modifier = Modifier.weight(1f),
                enabled = items.any { it.available },
                shape = PlayXCorner,
                color = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary
            ) {
                MusicLibraryScreenLambdas.playAllButtonContent()
            }
            OutlinedButton(
                onClick = { enqueueAll(viewModel, items) },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp),
                enabled = items.any { it.available },
                shape = PlayXCorner,
                contentPadding = PaddingValues(horizontal = 8.dp)
            ) {
                MusicLibraryScreenLambdas.enqueueAllButtonContent(this)
            }
        }
    }
}

/**
 * Holds everything a song row needs, so the item lambda in MusicLibraryScreen only passes an
 * index. A new instance is built on each recomposition of the list, and it carries the current
 * selection, flags and callbacks.
 */
private class LibraryItemContent(
    private val items: List<LibraryItem>,
    private val selecting: Boolean,
    private val selectedUris: Set<String>,
    private val deleting: Boolean,
    private val onToggle: (String) -> Unit,
    private val playback: PlaybackViewModel,
    private val displayed: List<LibraryItem>,
    private val focus: FocusManager,
    private val onBeginSelection: (String) -> Unit,
    private val musicState: State<MusicLibraryState>,
    private val currentPlaybackState: State<Pair<String?, Boolean>>,
    private val viewState: MutableIntState,
    private val recoveryUriState: MutableState<String?>,
    private val recoverFile: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val selectedPlaylist: MusicPlaylist?,
    private val onShare: (List<LibraryItem>) -> Unit,
    private val extractionEnabled: Boolean,
    private val onExtract: (LibraryItem) -> Unit,
    private val onDelete: (List<LibraryItem>) -> Unit,
    private val recoveringState: MutableState<Boolean>,
    private val addTargetsState: MutableState<List<LibraryItem>?>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        // Per-row menu flag. Rows are keyed by uri, so the flag stays with its item when the list
        // reorders.
        val expanded = remember { mutableStateOf(false) }
        // Reads the library and playback state while composing this row, so favorite and
        // now-playing changes are observed by the row.
        val favorite = musicState.value.favorites.contains(item.uri)
        val isCurrent = item.uri == currentPlaybackState.value.first
        // Example: the current item shows "Reproduzindo" while playing and "No tocador" while
        // paused; every other row gets null, which hides the status pill and the playback border.
        val playbackStatus = if (isCurrent) {
            if (currentPlaybackState.value.second) "Reproduzindo" else "No tocador"
        } else null
        // Positional arguments in order: selection mode, selected, enabled, title, tap, long
        // press, modifier, status and content. Taps are disabled while deleting.
        LibrarySelectionCard(
            selecting,
            selectedUris.contains(item.uri),
            !deleting,
            item.title,
            remember(selecting, onToggle, item, playback, displayed) {
                LibraryItemTap(selecting, onToggle, item, playback, displayed)
            },
            remember(focus, onBeginSelection, item) {
                SelectionStartAction(focus, onBeginSelection, item)
            },
            Modifier.testTag("library-item-${item.uri}"),
            playbackStatus,
            {
                LibrarySelectionContent(
                    selecting = selecting,
                    selectedUris = selectedUris,
                    item = item,
                    onToggleSelection = onToggle,
                    deleting = deleting,
                    current = isCurrent,
                    playbackStatus = playbackStatus,
                    currentPlayback = currentPlaybackState,
                    view = viewState,
                    music = musicState,
                    favorite = favorite,
                    playback = playback,
                    menu = expanded,
                    recoveryUri = recoveryUriState,
                    recoverFile = recoverFile,
                    selectedPlaylist = selectedPlaylist,
                    onShare = onShare,
                    extractionEnabled = extractionEnabled,
                    onExtract = onExtract,
                    onDelete = onDelete,
                    recovering = recoveringState,
                    addTargets = addTargetsState
                )
            }
        )
    }
}

/**
 * Per-song dropdown entries. Entries that need the file are disabled when the item is unavailable.
 * Playlist reordering and removal appear only inside an open playlist, and extraction only for
 * formats other than MP3. Each action closes the menu.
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
    private val addTargets: MutableState<List<LibraryItem>?>
) {
    @Composable
    operator fun ColumnScope.invoke() {
    // Only missing files offer "Localizar arquivo"; it is disabled while another relink runs.
    if (!item.available) {
        DropdownMenuItem(
            text = MusicLibraryScreenLambdas.locateFileText,
            onClick = remember(recoveryUri, item, recoverFile) {
                    RecoverItemAction(item, recoverFile, menu, recoveryUri)
                },
            leadingIcon = MusicLibraryScreenLambdas.locateFileIcon,
            enabled = !recovering.value,
        )
    }
    DropdownMenuItem(
        text = MusicLibraryScreenLambdas.refreshMetadataText,
        onClick = remember(playback, item) { RefreshItemAction(playback, item, menu) },
        enabled = item.available,
    )
    // Starts just this item, without passing a list as the play context.
    DropdownMenuItem(
        text = { Text("Iniciar esta musica") },
        onClick = remember(playback, item) {
                PlayItemAction(playback, item, menu)
            },
        enabled = item.available,
    )
    DropdownMenuItem(
        text = MusicLibraryScreenLambdas.playNextText,
        onClick = remember(playback, item) {
                PlayNextItemAction(playback, item, menu)
            },
        enabled = item.available,
    )
    DropdownMenuItem(
        text = MusicLibraryScreenLambdas.addToQueueText,
        onClick = remember(playback, item) {
                PlayLaterItemAction(playback, item, menu)
            },
        enabled = item.available,
    )
    // Always enabled: adding to a playlist works even for a missing file.
    DropdownMenuItem(
            text = MusicLibraryScreenLambdas.addToPlaylistText,
            onClick = remember(item) { ShowAddTargetsAction(item, menu, addTargets) },
        )
    if (selectedPlaylist != null) {
        // The index is -1 when the item is not in the playlist. Example with three uris: index 0
        // can only move down, index 2 only up, index 1 both, and -1 neither.
        val index = selectedPlaylist.uris.indexOf(item.uri)
        DropdownMenuItem(
            text = MusicLibraryScreenLambdas.moveUpText,
            onClick = remember(playback, selectedPlaylist, index) {
                    MoveInPlaylistUpAction(playback, selectedPlaylist, index, menu)
                },
            enabled = index > 0,
        )
        DropdownMenuItem(
            text = MusicLibraryScreenLambdas.moveDownText,
            onClick = remember(playback, selectedPlaylist, index) {
                    MoveInPlaylistDownAction(playback, selectedPlaylist, index, menu)
                },
            enabled = index >= 0 && index < selectedPlaylist.uris.lastIndex,
        )
        // Always enabled inside a playlist, even when the index lookup returned -1.
        DropdownMenuItem(
            text = MusicLibraryScreenLambdas.removeFromPlaylistText,
            onClick = remember(playback, selectedPlaylist, item) {
                    RemoveFromPlaylistAction(playback, selectedPlaylist, item, menu)
                },
        )
    }
    HorizontalDivider()
    DropdownMenuItem(
        text = MusicLibraryScreenLambdas.shareText,
        onClick = remember(onShare, item) { ShareItemAction(onShare, item, menu) },
        leadingIcon = MusicLibraryScreenLambdas.shareIcon,
        enabled = item.available,
    )
    // Extraction needs an available file and extractionEnabled, which the caller supplies.
    if (item.format != MediaFormat.MP3) {
        DropdownMenuItem(
            text = MusicLibraryScreenLambdas.extractAudioText,
            onClick = remember(onExtract, item) {
                    ExtractItemAction(onExtract, item, menu)
                },
            enabled = item.available && extractionEnabled,
        )
    }
    // Always enabled. In MusicLibraryScreen onDelete here fills pendingDelete, so the confirmation
    // dialog appears before anything is deleted.
    DropdownMenuItem(
        text = MusicLibraryScreenLambdas.deleteFileText,
        onClick = remember(onDelete, item) { DeleteItemAction(onDelete, item, menu) },
        leadingIcon = MusicLibraryScreenLambdas.deleteFileIcon,
    )
    }
}

/** Asks the system picker for the file that replaces a missing item. */
private class RecoverItemAction(
    private val item: LibraryItem,
    private val recoverFile: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val menu: MutableState<Boolean>,
    private val recoveryUri: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        // The item's uri waits here until the picker answers.
        recoveryUri.value = item.uri
        recoverFile.launch(arrayOf(if (item.format == MediaFormat.MP3) "audio/*" else "video/*"))
    }
}

/**
 * Asks the view model to read this item's metadata again.
 */
private class RefreshItemAction(
    private val playback: PlaybackViewModel,
    private val item: LibraryItem,
    private val menu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        playback.retryLibraryMetadata(item.uri)
    }
}

/**
 * Each action class implements () -> Unit, so an instance can be remembered and passed directly as
 * a menu onClick.
 */
private class PlayItemAction(
    private val playback: PlaybackViewModel,
    private val item: LibraryItem,
    private val menu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        playback.play(item)
    }
}

private class PlayNextItemAction(
    private val playback: PlaybackViewModel,
    private val item: LibraryItem,
    private val menu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        // next = true asks the view model to queue the item after the current one.
        playback.enqueue(listOf(item), next = true)
    }
}

private class PlayLaterItemAction(
    private val playback: PlaybackViewModel,
    private val item: LibraryItem,
    private val menu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        // Uses enqueue without the next flag, the same call as enqueue-all.
        playback.enqueue(listOf(item))
    }
}

private class ExtractItemAction(
    private val onExtract: (LibraryItem) -> Unit,
    private val item: LibraryItem,
    private val menu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        onExtract(item)
    }
}

private class DeleteItemAction(
    private val onDelete: (List<LibraryItem>) -> Unit,
    private val item: LibraryItem,
    private val menu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        // Wraps the single item in a list to match the multi-item delete callback.
        onDelete(listOf(item))
    }
}

//////////////////////////// LIBRARY SELECTION CARD ///////////////////////
@Composable
fun LibrarySelectionCard(
    selecting: Boolean,
    selected: Boolean,
    enabled: Boolean,
    title: String,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    modifier: Modifier = Modifier,
    playbackStatus: String? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // Card behind each song row. It highlights the selection, animates a wave sweep when the card
    // becomes selected, outlines the current playback item and routes tap and long press. The
    // selected highlight applies only in selection mode.
    val isSelected = selecting && selected
    val interactionSource = remember { MutableInteractionSource() }

    // ---------------------------------------------------------------------------
    // Animatable: progresso 0f→1f → scan WYSIWYG (esquerda→direita→volta ao estado normal).
    val scanProgress = remember { Animatable(1f) }
    // The primary color serves as the wave color, the ripple color and the playback border color.
    val scanHue = MaterialTheme.colorScheme.primary
    // Starts equal to isSelected, so a card that is composed already selected, for example after
    // scrolling back, does not replay the sweep; only a change from false to true does.
    var wasSelected by remember { mutableStateOf(isSelected) }
    LaunchedEffect(isSelected) {
        val justSelected = isSelected && !wasSelected
        wasSelected = isSelected
        if (justSelected) {
            // Snapping to 0 and animating linearly to 1 over 850 ms drives the sweep. Deselecting
            // snaps to 1, which stops drawing at once, and restarting the effect cancels a running
            // sweep.
            scanProgress.snapTo(0f)
            scanProgress.animateTo(1f, tween(850, easing = LinearEasing))
        } else if (!isSelected) scanProgress.snapTo(1f)
    }

    // ---------------------------------------------------------------------------
    // Cor do card com crossfill suave (usa ThemeControlColor do tema ativo)
    val cardContainerTarget = if (isSelected) MaterialTheme.colorScheme.primaryContainer
    else ThemeControlColor
    // The background color crossfades in 180 ms instead of switching abruptly.
    val cardContainer by animateColorAsState(
        targetValue    = cardContainerTarget,
        animationSpec  = tween(180),
        label          = "librarySelectionColor"
    )

    // Borda: cor da música em reprodução usa primary; seleção usa borda sutil; repouso usa cor do tema
    val borderStroke = when {
        // The playback outline wins over the selection outline when both apply.
        playbackStatus != null -> BorderStroke(1.dp, scanHue)
        isSelected             -> BorderStroke(1.dp, scanHue.copy(alpha = 0.35f))
        else                   -> ThemeControlBorder
    }

    // Surface raiz que define forma, cor e borda
    Surface(
        modifier  = modifier.fillMaxWidth(),
        shape     = PlayXCorner,
        color     = cardContainer,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = borderStroke
    ) {
        // The gradient is drawn only when not selected, so primaryContainer shows through for
        // selected cards.
        val backgroundModifier = if (isSelected) {
            Modifier
        } else {
            Modifier.background(ThemeControlGradient)
        }

        // Clipping comes before the background, the click handling and the overlay, so the ripple
        // and the wave stay inside the rounded corners.
        Box(
            modifier = Modifier
                .clip(PlayXCorner)
                .then(backgroundModifier)
                .combinedClickable(
                    interactionSource = interactionSource,
                    indication        = ripple(bounded = true, color = scanHue),
                    enabled           = enabled,
                    onClickLabel      = if (selecting) "Alternar seleção" else "Reproduzir",
                    onLongClickLabel  = "Selecionar $title",
                    onLongClick       = onLongClick,
                    onClick           = onClick
                )
                .semantics {
                    // The selected state is reported to accessibility only in selection mode, and
                    // the playback status becomes the state description.
                    if (selecting) this.selected = isSelected
                    playbackStatus?.let { stateDescription = it }
                }
        ) {
            // WYSIWYG overlay: puramente visual.
            Canvas(modifier = Modifier.matchParentSize()) {
                // Nothing is drawn at rest (progress 1), at the start frame (progress 0) or at
                // zero width.
                if (scanProgress.value <= 0f || scanProgress.value >= 1f || size.width <= 0f) return@Canvas
                // The center travels from -0.25 to 1.25 widths, so the wave enters and leaves
                // fully off the card edges. Example: progress 0.5 puts the center at half the
                // width with alpha sin(pi/2) = 1, the brightest frame.
                val centerX = size.width * (-0.25f + (1.5f * scanProgress.value))
                val sigma   = size.width * 0.24f
                val alpha   = sin(scanProgress.value * PI.toFloat())

                // Two waves: the second has a phase offset of 0.8 and an amplitude of 18 percent
                // of the height instead of 24 percent.
                repeat(2) { waveIndex ->
                    val path = Path()
                    // 101 samples, x going from 0 to the full width in hundredths.
                    repeat(101) { step ->
                        val x    = size.width * step / 100f
                        val norm = (x - centerX) / sigma
                        // A Gaussian envelope around the center: one sigma away it is exp(-3),
                        // about 0.05, so the wave flattens out near the card's edges.
                        val env  = exp(-3f * norm * norm)
                        val y    = size.height * 0.5f + sin(
                            norm * 8f - scanProgress.value * 6f + waveIndex * 0.8f
                        ) * size.height * (0.24f - waveIndex * 0.06f) * env
                        if (step == 0) path.moveTo(x, y) else path.lineTo(x, y)
                    }

                    // Each wave is drawn twice: a wide 12 dp stroke at 8 percent as a glow, then a
                    // 2 dp line at 65 or 30 percent, all scaled by the fade alpha.
                    drawPath(
                        path        = path,
                        color       = scanHue,
                        alpha       = 0.08f * alpha,
                        style = androidx.compose.ui.graphics.drawscope.Stroke(
                            width = 12.dp.toPx(), cap = StrokeCap.Round
                        )
                    )
                    drawPath(
                        path = path,
                        color = scanHue,
                        alpha = (if (waveIndex == 0) 0.65f else 0.30f) * alpha,
                        style = androidx.compose.ui.graphics.drawscope.Stroke(
                            width = 2.dp.toPx(), cap = StrokeCap.Round
                        )
                    )
                }
            }

            // The row content sits in a padded column above the overlay.
            Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                content()
            }
        }
    }
}

/**
 * Content of one song card: an optional checkbox, the artwork, the title and metadata column, and,
 * outside selection mode, the favorite toggle and the item menu.
 */
@Composable
internal fun ColumnScope.LibrarySelectionContent(
    item: LibraryItem,
    current: Boolean,
    playbackStatus: String?,
    currentPlayback: State<Pair<String?, Boolean>>,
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
    // The checkbox only appears in selection mode and flips the item through the same toggle
    // callback as tapping the card.
    if (selecting) Checkbox(
        checked = item.uri in selectedUris,
        onCheckedChange = SelectionToggleAction(onToggleSelection, item),
        enabled = !deleting
    )
    // Artwork is a fixed 56 dp square, so rows keep the same height whether or not artwork exists.
    MediaArtwork(item, Modifier.size(56.dp))
    Column(
        Modifier
            .weight(1f)
            .padding(horizontal = 14.dp, vertical = 6.dp), Arrangement.Top, Alignment.Start
    ) {
        // The current playback item's title is tinted with the primary color.
        Text(
            item.title, color = if (current) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp, maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        // Status pill shown only for the current playback item.
        if (playbackStatus != null) Surface(
            shape = PlayXCorner,
            color = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary,
            modifier = Modifier
                .padding(top = 6.dp)
                .testTag("library-playback-${item.uri}")
        ) {
            // Non-null only when the current playback belongs to this row's uri. For any other
            // item it is null, and the icon below falls back to Pause.
            val matchingPlayback = currentPlayback.value.takeIf { it.first == item.uri }

            val statusIconSize = 14.dp

            val statusHorizontalPadding = 6.dp
            val statusVerticalPadding = 2.dp

            Row(
                Modifier.padding(statusHorizontalPadding, statusVerticalPadding),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Icon(
                    if (matchingPlayback?.second == true) Icons.Default.PlayArrow else Icons.Default.Pause,
                    null,
                    Modifier.size(statusIconSize)
                )
                Text(playbackStatus, fontSize = 12.sp)
            }
        }
        // Example: an unavailable item shows "Indisponível"; an available one with a blank artist
        // shows its format name.
        SmallMetadata(
            if (!item.available) "Indisponível" else item.artist.takeIf(
                String::isNotBlank
            ) ?: item.format.name, Modifier.padding(top = 6.dp)
        )
        // item.duration is multiplied by 1000 and truncated to Long before formatting. Example:
        // 215.5 becomes 215500.
        SmallMetadata(
            playbackTime((item.duration * 1000.0).toLong()), Modifier.padding(top = 4.dp)
        )
        // The history view also shows how often each item was played.
        if (view.value == 4) SmallMetadata(
            "${music.value.history[item.uri]?.count ?: 0} reproduções"
        )
    }
    // In selection mode the favorite and menu buttons are hidden, leaving the card tap as the only
    // action.
    if (!selecting) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Toggling goes straight to the view model; the row picks up the new state through the
            // library state it reads.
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
                    // The menu button icon switches on whether the item has local artwork or a
                    // thumbnail.
                    Icon(
                        if ((item.localArtwork ?: item.thumbnail) == null) Icons.Default.QueueMusic else Icons.Default.PlaylistPlay, "Acoes"
                    )
                }
                // The menu content object is rebuilt on each composition and run in the menu's
                // ColumnScope.
                DropdownMenu(menu.value, { menu.value = false }, shape = PlayXCorner, shadowElevation = 0.dp) { LibraryItemMenuContent(item, recoveryUri, recoverFile, playback, selectedPlaylist, onShare, extractionEnabled, onExtract, onDelete, recovering, menu, addTargets).run { invoke() } }
            }
        }
    }

}

/**
 * Row for one grouped entry. Its subtitle counts the entries in the group, and tapping it opens
 * the group through GroupSelectAction.
 */
private class GroupItemContent(
    private val items: List<Pair<String, List<LibraryItem>>>,
    private val groupState: MutableState<String?>,
    private val searchTextState: MutableState<String>,
    private val viewState: MutableIntState
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val entry = items[index]
        val (group, groupedItems) = entry
        // View 7 shows folder icons; the artist and album views show the music icon.
        MusicGroupRow(
            title = group,
            subtitle = "${groupedItems.size} arquivos",
            icon = if (viewState.intValue == 7) PlayXIcons.Folder else PlayXIcons.Music,
            onClick = remember(groupState, entry, searchTextState) {
                GroupSelectAction(entry, groupState, searchTextState)
            }
        )
    }
}

/**
 * Row for one playlist. The count comes from the produced playlistCounts map and reads 0 until the
 * map arrives or when the id is missing.
 */
private class PlaylistItemContent(
    private val items: List<MusicPlaylist>,
    private val groupState: MutableState<String?>,
    private val searchTextState: MutableState<String>,
    private val playlistCountsState: State<Map<String, Int>>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val playlist = items[index]
        MusicGroupRow(
            playlist.name,
            "${playlistCountsState.value[playlist.id] ?: 0} arquivos",
            PlayXIcons.Playlist,
            remember(groupState, playlist, searchTextState) {
                // Remembered per playlist, so a recomposition does not build a new click action
                // unless the playlist changes.
                PlaylistSelectAction(playlist, groupState, searchTextState)
            }
        )
    }
}

/**
 * Composable slot contents stored once as object fields, so each use passes the same lambda
 * instance on every recomposition.
 */
internal object MusicLibraryScreenLambdas {
  internal val exitSelectionIcon: @Composable () -> Unit = {
    Icon(
      imageVector = PlayXIcons.Close,
      contentDescription = "Sair da seleção"
    )
  }

  internal val addSelectedToPlaylistIcon: @Composable () -> Unit = {
    Icon(
      imageVector = PlayXIcons.Playlist,
      contentDescription = "Adicionar selecionados à playlist"
    )
  }

  internal val shareSelectedIcon: @Composable () -> Unit = {
    Icon(
      imageVector = PlayXIcons.Share,
      contentDescription = "Compartilhar selecionados"
    )
  }

  internal val searchPlaceholder: @Composable () -> Unit = {
    Text(
      text = "Buscar na biblioteca",
      fontSize = 14.sp
    )
  }

  internal val searchIcon: @Composable () -> Unit = {
    Icon(
      imageVector = PlayXIcons.Search,
      contentDescription = null,
      modifier = Modifier.size(20.dp),
      tint = MaterialTheme.colorScheme.primary
    )
  }

  internal val clearSearchIcon: @Composable () -> Unit = {
    Icon(
      imageVector = PlayXIcons.Close,
      contentDescription = "Limpar busca",
      modifier = Modifier.size(18.dp)
    )
  }

  internal val backToGroupsIcon: @Composable () -> Unit = {
    Icon(
      imageVector = PlayXIcons.ChevronLeft,
      contentDescription = "Voltar aos grupos"
    )
  }

  internal val renamePlaylistIcon: @Composable () -> Unit = {
    Icon(
      imageVector = PlayXIcons.Settings,
      contentDescription = "Renomear playlist"
    )
  }

  internal val deletePlaylistIcon: @Composable () -> Unit = {
    Icon(
      imageVector = PlayXIcons.Delete,
      contentDescription = "Excluir playlist"
    )
  }

  /**
   * Item content for an empty playlist list.
   */
  internal val noPlaylistsItem: @Composable LazyItemScope.() -> Unit = {
    MusicEmpty("Nenhuma playlist")
  }

  /**
   * Placeholder shown while groups is still null.
   */
  internal val groupsLoadingItem: @Composable LazyItemScope.() -> Unit = {
    SmallMetadata("Organizando biblioteca…")
  }

  internal val noGroupsItem: @Composable LazyItemScope.() -> Unit = {
    MusicEmpty("Nenhum grupo")
  }

  internal val sortButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = PlayXIcons.Sort,
      contentDescription = null,
      modifier = Modifier.size(18.dp)
    )
    Text(
      text = "Ordenar",
      modifier = Modifier.padding(start = 8.dp)
    )
  }

  /**
   * Used as a Surface's content, so it supplies its own Row, a 48 dp minimum height and horizontal
   * padding.
   */
  internal val playAllButtonContent: @Composable () -> Unit = {
    Row(
      modifier = Modifier.heightIn(48.dp).padding(horizontal = 10.dp),
      horizontalArrangement = Arrangement.Center,
      verticalAlignment = Alignment.CenterVertically
    ) {
      Icon(
        imageVector = PlayXIcons.Play,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
      )
      Text(
        text = "Reproduzir",
        modifier = Modifier.padding(start = 8.dp),
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold
      )
    }
  }

  /**
   * RowScope content of the enqueue OutlinedButton, whose Row lays out the icon and the label.
   */
  internal val enqueueAllButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = PlayXIcons.Add,
      contentDescription = null,
      modifier = Modifier.size(18.dp)
    )
    Text(
      text = "Adicionar à fila",
      modifier = Modifier.padding(start = 6.dp),
      fontSize = 13.sp
    )
  }

  internal val itemsLoadingItem: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  internal val locateFileText: @Composable () -> Unit = {
    Text(text = "Localizar arquivo")
  }

  internal val locateFileIcon: @Composable () -> Unit = {
    Icon(
      imageVector = PlayXIcons.Folder,
      contentDescription = null
    )
  }

  internal val refreshMetadataText: @Composable () -> Unit = {
    Text(text = "Atualizar informações e capa")
  }

  internal val playNextText: @Composable () -> Unit = {
    Text(text = "Tocar a seguir")
  }

  internal val addToQueueText: @Composable () -> Unit = {
    Text(text = "Adicionar à fila de reprodução")
  }

  internal val addToPlaylistText: @Composable () -> Unit = {
    Text(text = "Adicionar à playlist")
  }

  internal val moveUpText: @Composable () -> Unit = {
    Text(text = "Mover para cima na playlist")
  }

  internal val moveDownText: @Composable () -> Unit = {
    Text(text = "Mover para baixo na playlist")
  }

  internal val removeFromPlaylistText: @Composable () -> Unit = {
    Text(text = "Remover da playlist")
  }

  internal val shareText: @Composable () -> Unit = {
    Text(text = "Compartilhar")
  }

  internal val shareIcon: @Composable () -> Unit = {
    Icon(
      imageVector = PlayXIcons.Share,
      contentDescription = null
    )
  }

  internal val extractAudioText: @Composable () -> Unit = {
    Text(text = "Extrair áudio")
  }

  internal val deleteFileIcon: @Composable () -> Unit = {
    Icon(
      imageVector = PlayXIcons.Delete,
      contentDescription = null
    )
  }

  /**
   * The delete entry is tinted with the error color to set it apart from the other menu actions.
   */
  internal val deleteFileText: @Composable () -> Unit = {
    Text(
      text = "Excluir arquivo",
      color = MaterialTheme.colorScheme.error
    )
  }

  internal val playlistNameLabel: @Composable () -> Unit = {
    Text(text = "Nome da playlist")
  }

  internal val newPlaylistButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = PlayXIcons.Add,
      contentDescription = null
    )
    Text(
      text = "Nova playlist",
      modifier = Modifier.padding(start = 8.dp)
    )
  }
}
