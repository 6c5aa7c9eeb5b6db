/*
 * Connects to the playback service through a MediaController and mirrors that player into one
 * PlaybackState flow for the UI. It turns UI actions into player calls or custom session commands.
 * Actions that need a player but arrive before the connection is ready are held in `pending` (one
 * play request) and `pendingCommands` (everything else). Once the controller connects, those held
 * actions are replayed in order. Every player event batch runs `synchronize`, which rebuilds the
 * queue only when its inputs changed. Library updates refresh a uri-keyed index that turns media
 * ids back into library items.
 */
package br.com.velvidor.audiomp3

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(androidx.media3.common.util.UnstableApi::class)
class PlaybackViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast requires the process Application to be AudioApplication; with any other class,
     * construction fails with a ClassCastException.
     */
    private val app = application as AudioApplication
    val music = app.music
    val musicLibrary = music.library
    val musicSettings = music.settings
    val equalizer = music.equalizer
    private val access = app.access.state
    private val visual = app.visualSettings
    val visualization = app.audioVisualization.frame
    private val mutableController = MutableStateFlow<MediaController?>(null)
    val controller = mutableController.asStateFlow()
    private val mutableState = MutableStateFlow(PlaybackState())
    val state = mutableState.asStateFlow()
    /**
     * Recomputes `forQueue` on every state change but drops equal results, so queue observers see
     * an update only when their projection differs. Upstream collection stops 5 s after the last
     * subscriber leaves.
     */
    internal val queueUiState = state.map(PlaybackState::forQueue)
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), state.value.forQueue())
    /**
     * Non-null from `connect` until a disconnect or a failed connection, which makes it the guard
     * that lets only one controller build be in flight.
     */
    private var future: ListenableFuture<MediaController>? = null
    /**
     * Holds one play request made with no controller; a newer request replaces an older one, and
     * it is replayed right after connecting.
     */
    private var pending: Pair<LibraryItem, List<LibraryItem>>? = null
    private var progressJob: Job? = null
    private var libraryIndex = emptyMap<String, LibraryItem>()
    /**
     * Set whenever the library, metadata or connection changes, so the next `synchronize` rebuilds
     * `queueItems` even if the timeline instance is unchanged.
     */
    private var queueDirty = true
    /**
     * Compared by identity (`!==`), so any new Timeline object from the player counts as a queue
     * change.
     */
    private var cachedTimeline: Timeline? = null
    private var cachedShuffle: Boolean? = null
    /**
     * Media item indices in playback order; `queueItems` is the parallel list of library items at
     * those indices.
     */
    private var queueOrder = emptyList<Int>()
    private var queueItems = emptyList<LibraryItem>()

    internal suspend fun recoverFile(previous: String, replacement: Uri) {
        app.library.relink(previous, replacement)
    }

    /**
     * Launched in viewModelScope, so a retry still running is cancelled when the view model is
     * cleared.
     */
    internal fun retryLibraryMetadata(uri: String) {
        viewModelScope.launch { app.library.retryMetadata(uri) }
    }
    val visualizerStyle get() = visual.visualizerStyle
    internal val visualizerPhoto get() = visual.visualizerPhoto
    internal val visualizerPhotoMode get() = visual.visualizerPhotoMode
    internal val photoPulseEnabled get() = visual.photoPulseEnabled

    internal fun setPhotoPulseEnabled(enabled: Boolean) = visual.setPhotoPulseEnabled(enabled)

    internal fun setVisualizerPhotoMode(mode: VisualizerPhotoMode) =
        visual.setVisualizerPhotoMode(mode)
    val visualizerRgb get() = visual.visualizerRgb
    internal val visualizerPalette get() = visual.visualizerPalette
    internal val applyPaletteToTheme get() = visual.applyPaletteToTheme
    internal val visualizerEffects get() = visual.visualizerEffects

    fun selectVisualizer(style: Int) = visual.selectVisualizer(style)

    internal fun importVisualizerPhoto(uri: Uri) = visual.importVisualizerPhoto(uri)

    internal fun removeVisualizerPhoto() = visual.removeVisualizerPhoto()

    fun setVisualizerRgb(enabled: Boolean) = visual.setVisualizerRgb(enabled)

    internal fun setVisualizerPalette(palette: VisualizerPalette) = visual.setVisualizerPalette(palette)

    internal fun setApplyPaletteToTheme(enabled: Boolean) = visual.setApplyPaletteToTheme(enabled)

    internal fun setVisualizerEffect(effect: VisualizerEffect, enabled: Boolean) =
        visual.setVisualizerEffect(effect, enabled)

    internal val photoBeat get() = app.audioVisualization.photoBeat

    /**
     * Passes this view model along with the flag to the shared visualization object.
     */
    internal fun setPhotoBeatActive(active: Boolean) =
        app.audioVisualization.setPhotoBeatActive(this, active)

    fun setVisualizationActive(active: Boolean) =
        app.audioVisualization.setActive(active)

    fun setFloatingPlayer(enabled: Boolean) {
        // Enabling is ignored without VIP access, but disabling is always saved.
        if (enabled && !access.value.vipFeaturesAvailable) return
        music.updateSettings { it.copy(floatingPlayer = enabled) }
        // Without the overlay permission, the system screen that grants it opens.
        if (enabled && !Settings.canDrawOverlays(app)) {
            app.startActivity(
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${app.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    /**
     * Rewrites the gain list to exactly `bands` entries and fills missing bands with 0. For
     * example, gains [3, 1] with bands 4, index 2 and level 5 become [3, 1, 5, 0]. An index
     * outside 0 until bands, or no VIP access, leaves the settings untouched.
     */
    fun setEqualizerBand(index: Int, level: Int, bands: Int) {
        if (!access.value.vipFeaturesAvailable || index !in 0 until bands) return
        music.updateSettings { current ->
            current.copy(
                equalizerGains = (0 until bands).map { band ->
                    if (band == index) level else current.equalizerGains.getOrElse(band) { 0 }
                }
            )
        }
    }

    internal val audioVisualization get() = app.audioVisualization

    internal fun connect() {
        if (future != null) return
        val created = MediaController.Builder(
            app, SessionToken(app, ComponentName(app, PlaybackService::class.java))
        ).setListener(
            object : MediaController.Listener {
                // Ignores callbacks from a controller that is no longer current. Clearing `future`
                // lets the next `connect` build a fresh controller. The queue is marked dirty
                // because the cached timeline belongs to the old connection.
                override fun onDisconnected(controller: MediaController) {
                    if (mutableController.value != controller) return
                    mutableController.value = null
                    val finished = future
                    future = null
                    progressJob?.cancel()
                    progressJob = null
                    queueDirty = true
                    mutableState.update { it.copy(playing = false, buffering = false) }
                    finished?.let(MediaController::releaseFuture)
                }
            }
        ).buildAsync()
        future = created
        // The callback runs on the main executor, so the controller flow, `pending` and
        // `pendingCommands` are only touched on the main thread.
        created.addListener({
            runCatching {
                val connected = created.get()
                mutableController.value = connected
                // The listener is attached before `synchronize`, so no event after the first
                // snapshot is missed.
                connected.addListener(listener)
                synchronize()
                // The pending play runs before queued commands, so a queued enqueue is applied
                // after the play has set its media items.
                pending?.let { (item, library) ->
                    pending = null
                    play(item, library)
                }
                // Commands requested before the connection completed.
                val actions = pendingCommands.toList()
                pendingCommands.clear()
                actions.forEach { action -> action(connected) }
            }.onFailure {
                controller.value?.removeListener(listener)
                mutableController.value = null
                MediaController.releaseFuture(created)
                future = null
                pending = null
                pendingCommands.clear()
                mutableState.update { it.copy(error = "Não foi possível iniciar o player.") }
            }
        }, ContextCompat.getMainExecutor(app))
    }

    private val pendingCommands = mutableListOf<(MediaController) -> Unit>()

    /**
     * With a controller the action runs at once; otherwise it is queued and runs in arrival order
     * once `connect` succeeds.
     */
    private fun withController(action: (MediaController) -> Unit) {
        controller.value?.let {
            action(it)
            return
        }
        pendingCommands += action
        connect()
    }

    /**
     * Polls position and duration every 500 ms, and only while the player is playing and the
     * player screen is visible. The loop keeps the controller it started with and ends when either
     * condition turns false; the next call from `synchronize` or a visibility change starts a new
     * loop.
     */
    private fun updateProgressPolling() {
        val activeController = controller.value
        if (activeController?.isPlaying != true || !app.playerAppVisible.value) {
            progressJob?.cancel()
            progressJob = null
            return
        }
        // Keeps a second loop from starting while one is still running.
        if (progressJob?.isActive == true) return
        progressJob = viewModelScope.launch {
            while (isActive && activeController.isPlaying && app.playerAppVisible.value) {
                mutableState.update { current ->
                    current.copy(
                        position = activeController.currentPosition.coerceAtLeast(0),
                        duration = activeController.duration.coerceAtLeast(0)
                    )
                }
                delay(500)
            }
        }
    }

    private val listener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            // Metadata changes mark the queue dirty because placeholder items take their titles
            // from media metadata.
            if (events.contains(Player.EVENT_MEDIA_METADATA_CHANGED)) queueDirty = true
            synchronize()
        }

        override fun onPlayerError(error: PlaybackException) {
            mutableState.update {
                it.copy(buffering = false, error = "Não foi possível reproduzir este arquivo.")
            }
        }
    }

    init {
        viewModelScope.launch {
            // Connects every time the service reports itself active; `connect` does nothing while
            // a controller future already exists.
            app.playbackServiceActive.collect { active -> if (active) connect() }
        }
        viewModelScope.launch {
            app.playerAppVisible.collect { updateProgressPolling() }
        }
        viewModelScope.launch {
            app.library.items
                .combine(app.library.loaded) { items, loaded -> items to loaded }
                .collect { (items, loaded) ->
                if (!loaded) return@collect
                libraryIndex = withContext(Dispatchers.Default) { items.associateBy { it.uri } }
                queueDirty = true
                // A connected player is the source of truth. Without one, the saved queue is
                // restored, but only when no play request is pending, so the item the user just
                // picked is not overwritten.
                if (controller.value != null) {
                    synchronize()
                } else if (pending == null) {
                    // Restore the saved queue while no player is connected.
                    val snapshot = music.savedQueue()
                    val queue = withContext(Dispatchers.Default) {
                        // Saved uris that are unknown or unavailable are dropped. `queueIndex`
                        // becomes -1 when the current item is missing from the queue or is null.
                        snapshot.order.mapNotNull { uri -> libraryIndex[uri]?.takeIf(LibraryItem::available) }
                    }
                    val currentItem = snapshot.currentUri
                        ?.let { uri -> libraryIndex[uri]?.takeIf(LibraryItem::available) }
                    mutableState.update { current ->
                        current.copy(
                            current = currentItem,
                            position = snapshot.position,
                            duration = ((currentItem?.duration ?: 0.0) * 1000.0).toLong(),
                            repeatMode = music.settings.value.repeat,
                            shuffle = music.settings.value.shuffle,
                            speed = music.settings.value.speed,
                            queue = queue,
                            queueIndex = queue.indexOfFirst { it.uri == currentItem?.uri }
                        )
                    }
                }
            }
        }
    }

    /**
     * Rebuilds `queueOrder` and `queueItems` only when the queue is dirty, the timeline object
     * changed or shuffle changed. Each rebuild maps every index with `getMediaItemAt`. A media id
     * missing from the library becomes a placeholder item titled from metadata, and a video mime
     * type selects MP4.
     */
    private fun synchronize() {
        val active = controller.value ?: return
        val timeline = active.currentTimeline
        if (queueDirty || cachedTimeline !== timeline || cachedShuffle != active.shuffleModeEnabled) {
            queueOrder = active.playbackOrder()
            queueItems = queueOrder.map { index ->
                val media = active.getMediaItemAt(index)
                libraryIndex[media.mediaId] ?: LibraryItem(
                    uri = media.mediaId,
                    title = media.mediaMetadata.title?.toString() ?: "Arquivo",
                    fileName = "",
                    folder = "",
                    format = if (media.localConfiguration?.mimeType?.startsWith("video/") == true)
                        MediaFormat.MP4 else MediaFormat.MP3
                )
            }
            cachedTimeline = timeline
            cachedShuffle = active.shuffleModeEnabled
            queueDirty = false
        }
        val queue = queueItems
        val currentUri = active.currentMediaItem?.mediaId
        // Falls back to the current state item when its uri still matches, such as the item `play`
        // set before the library index knew it; the result is null if the player has no current
        // item.
        val currentItem = currentUri?.let { uri -> libraryIndex[uri] }
            ?: mutableState.value.current?.takeIf { it.uri == currentUri }
        mutableState.update { current ->
            current.copy(
                current = currentItem,
                playing = active.isPlaying,
                position = active.currentPosition.coerceAtLeast(0),
                duration = active.duration.coerceAtLeast(0),
                buffering = active.playbackState == Player.STATE_BUFFERING,
                repeatMode = active.repeatMode,
                shuffle = active.shuffleModeEnabled,
                speed = active.playbackParameters.speed,
                queue = queue,
                queueIndex = queueOrder.indexOf(active.currentMediaItemIndex)
            )
        }
        updateProgressPolling()
    }

    /**
     * Unavailable items only set an error. Otherwise the item is shown and the player expanded at
     * once; without a controller the request becomes `pending` until the connection finishes.
     */
    fun play(item: LibraryItem, library: List<LibraryItem> = app.library.items.value) {
        if (!item.available) {
            mutableState.update {
                it.copy(error = "Arquivo indisponível. Confira a pasta ou o pendrive.")
            }
            return
        }
        mutableState.update { it.copy(current = item, error = null, expanded = true) }
        val active = controller.value ?: run {
            pending = item to library
            connect()
            return
        }
        // MP3 files and videos are never mixed in the same queue.
        val queueSource = library.filter {
            // Items match when both or neither are MP3, duplicates by uri are dropped, and if the
            // chosen item is not among the candidates the queue is just that item.
            it.available && (it.format == MediaFormat.MP3) == (item.format == MediaFormat.MP3)
        }.distinctBy { it.uri }
            .let { candidates -> if (candidates.any { it.uri == item.uri }) candidates else listOf(item) }
        // When the item is already current and the player holds exactly this queue in the same
        // order, playback resumes instead of resetting: ENDED rewinds to 0 and IDLE prepares
        // again.
        if (active.currentMediaItem?.mediaId == item.uri &&
            queueSource.map { it.uri } == List(active.mediaItemCount) { active.getMediaItemAt(it).mediaId }
        ) {
            if (active.playbackState == Player.STATE_ENDED) active.seekTo(0)
            if (active.playbackState == Player.STATE_IDLE) active.prepare()
            active.play()
            return
        }
        val queue = queueSource.map { it.asMediaItem() }
        val start = queueSource.indexOfFirst { it.uri == item.uri }
        // The start position comes from `music.position`, given the uri and the duration in ms.
        active.setMediaItems(queue, start, music.position(item.uri, (item.duration * 1000.0).toLong()))
        active.prepare()
        active.play()
    }

    fun toggle() {
        withController {
            if (it.isPlaying) it.pause() else {
                // From the ended state, play would not restart, so the player first rewinds to 0.
                if (it.playbackState == Player.STATE_ENDED) it.seekTo(0)
                it.play()
            }
        }
    }

    fun seek(position: Long) {
        controller.value?.seekTo(position)
        // Syncing right away shows the new position without waiting for the player's event;
        // without a controller this returns at once.
        synchronize()
    }

    fun next() {
        controller.value?.seekToNextMediaItem()
    }

    fun previous() {
        val active = controller.value ?: return
        // Past 3 s the current track restarts instead. At 4200 ms it seeks to 0; at 2000 ms it
        // goes to the previous item.
        if (active.currentPosition > 3_000) active.seekTo(0) else active.seekToPreviousMediaItem()
    }

    fun toggleRepeat() {
        // Cycles OFF, ALL, ONE, then back to OFF. Without a controller the call is queued and
        // re-entered after connecting.
        val active = controller.value ?: return withController { toggleRepeat() }
        active.repeatMode = when (active.repeatMode) {
            Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
            Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
            else -> Player.REPEAT_MODE_OFF
        }
        synchronize()
    }

    fun toggleShuffle() {
        // Settings are updated first; state and player both take the value read back from
        // settings.
        music.updateSettings { it.copy(shuffle = !it.shuffle) }
        mutableState.update { it.copy(shuffle = music.settings.value.shuffle) }
        controller.value?.shuffleModeEnabled = music.settings.value.shuffle
        synchronize()
    }

    fun setSpeed(speed: Float) {
        music.updateSettings { it.copy(speed = speed) }
        mutableState.update { it.copy(speed = music.settings.value.speed) }
        // No `synchronize` is needed; the player's parameter-change event triggers one.
        controller.value?.setPlaybackSpeed(music.settings.value.speed)
    }

    fun toggleFavorite(uri: String) = music.toggleFavorite(uri)

    fun enqueue(items: List<LibraryItem>, next: Boolean = false) {
        // When the player is empty, a play-next request starts playback from the first item with
        // `playable` as the library. A plain append loads the items from index 0 without playing.
        // When the player has items, play-next goes to the service as a command, and appends skip
        // uris the player already holds.
        val active = controller.value ?: return withController { enqueue(items, next) }
        val playable = items.filter(LibraryItem::available).distinctBy { it.uri }
        if (playable.isEmpty()) return
        if (active.mediaItemCount == 0) {
            if (next) {
                play(playable.first(), playable)
            } else {
                active.setMediaItems(
                    playable.map { it.asMediaItem() },
                    0,
                    music.position(playable.first().uri, (playable.first().duration * 1000.0).toLong())
                )
                active.prepare()
                synchronize()
            }
        } else if (next) {
            sendQueueCommand(
                PlaybackService.PLAY_NEXT,
                Bundle().apply { putStringArrayList("uris", ArrayList(playable.map { it.uri })) }
            )
        } else {
            val existing = (0 until active.mediaItemCount).map { active.getMediaItemAt(it).mediaId }.toSet()
            active.addMediaItems(playable.filterNot { it.uri in existing }.map { it.asMediaItem() })
            synchronize()
        }
    }

    fun playQueueIndex(index: Int) {
        // Without a controller, the item plays with the state's queue as the library, which may be
        // the restored snapshot. With a controller, the first media item with that uri is played
        // from its start.
        val active = controller.value ?: state.value.queue.getOrNull(index)?.let { return play(it, state.value.queue) } ?: return
        val target = state.value.queue.getOrNull(index)?.uri ?: return
        val mediaIndex = (0 until active.mediaItemCount).firstOrNull {
            active.getMediaItemAt(it).mediaId == target
        } ?: return
        active.seekTo(mediaIndex, 0)
        active.prepare()
        active.play()
        synchronize()
    }

    /**
     * Indices are turned into uris before sending, so the service works on identities. Either
     * index out of range means nothing is sent, which makes moving up at 0 or down at the end a
     * no-op.
     */
    fun moveQueueItem(from: Int, to: Int) {
        val source = state.value.queue.getOrNull(from)?.uri ?: return
        val target = state.value.queue.getOrNull(to)?.uri ?: return
        sendQueueCommand(PlaybackService.MOVE_QUEUE, Bundle().apply {
            putString("from", source)
            putString("to", target)
        })
    }

    /** Drag-and-drop move, resolved against the queue the row saw when the drag ended. */
    internal fun reorderQueue(queue: List<LibraryItem>, fromUri: String, toUri: String) =
        moveQueueItem(queue.indexOfFirst { it.uri == fromUri }, queue.indexOfFirst { it.uri == toUri })

    fun moveQueueItemUp(index: Int) = moveQueueItem(index, index - 1)

    fun moveQueueItemDown(index: Int) = moveQueueItem(index, index + 1)

    fun playNext(index: Int) {
        state.value.queue.getOrNull(index)?.let { enqueue(listOf(it), next = true) }
    }

    /**
     * Neighbours, position and playing state are captured before removal so that
     * `undoQueueRemoval` can send them back. After removal, the item that became current is
     * recorded. Returns null with no controller or when the uri is not in the player.
     */
    internal fun removeQueueItem(index: Int): QueueRemoval? {
        val active = controller.value ?: return null
        val queue = state.value.queue
        val uri = queue.getOrNull(index)?.uri ?: return null
        val mediaIndex = (0 until active.mediaItemCount).firstOrNull {
            active.getMediaItemAt(it).mediaId == uri
        } ?: return null
        val removal = QueueRemoval(
            uri = uri,
            previousUri = queue.getOrNull(index - 1)?.uri,
            nextUri = queue.getOrNull(index + 1)?.uri,
            wasCurrent = active.currentMediaItem?.mediaId == uri,
            position = active.currentPosition.coerceAtLeast(0),
            wasPlaying = active.isPlaying,
            expectedCurrent = null
        )
        active.removeMediaItem(mediaIndex)
        synchronize()
        return removal.copy(expectedCurrent = active.currentMediaItem?.mediaId)
    }

    internal fun undoQueueRemoval(removed: QueueRemoval) {
        sendQueueCommand(PlaybackService.RESTORE_QUEUE, Bundle().apply {
            putString("uri", removed.uri)
            putString("previous", removed.previousUri)
            putString("next", removed.nextUri)
            putBoolean("wasCurrent", removed.wasCurrent)
            putLong("position", removed.position)
            putBoolean("wasPlaying", removed.wasPlaying)
            putString("expectedCurrent", removed.expectedCurrent)
        })
    }

    private fun sendQueueCommand(action: String, args: Bundle) {
        val active = controller.value ?: return withController { sendQueueCommand(action, args) }
        // The action name travels in the SessionCommand with empty extras, and the arguments go as
        // the separate bundle.
        val command = active.sendCustomCommand(SessionCommand(action, Bundle.EMPTY), args)
        command.addListener({
            // A non-success code or an exception from `get` sets the queue error; the state is
            // resynchronized either way.
            runCatching { check(command.get().resultCode == SessionResult.RESULT_SUCCESS) }
                .onFailure {
                    mutableState.update {
                        it.copy(error = "Não foi possível alterar a fila de reprodução.")
                    }
                }
            synchronize()
        }, ContextCompat.getMainExecutor(app))
    }

    fun clearUpcoming() {
        val active = controller.value ?: return withController { clearUpcoming() }
        // With no current item (index -1), nothing is removed.
        val index = active.currentMediaItemIndex
        if (index >= 0) {
            // Items after the current one are removed first, so the range before it keeps its
            // indices for the second call.
            active.removeMediaItems(index + 1, active.mediaItemCount)
            if (index > 0) active.removeMediaItems(0, index)
        }
        synchronize()
    }

    fun expand(expanded: Boolean) {
        // Expanding starts the connection early; any expand or collapse also leaves fullscreen.
        if (expanded) connect()
        mutableState.update { it.copy(expanded = expanded, fullscreen = false) }
    }

    fun fullscreen(enabled: Boolean) = mutableState.update { it.copy(fullscreen = enabled) }

    /**
     * Drops held requests, empties the player and the saved queue, and resets state while keeping
     * the repeat mode.
     */
    fun stop() {
        pending = null
        pendingCommands.clear()
        controller.value?.run {
            stop()
            clearMediaItems()
        }
        music.saveQueue(emptyList(), null, 0)
        mutableState.value = PlaybackState(repeatMode = controller.value?.repeatMode ?: state.value.repeatMode)
    }

    fun clearError() = mutableState.update { it.copy(error = null) }

    fun removeFile(uri: String) {
        if (pending?.first?.uri == uri) pending = null
        // If the file is current, either in the UI state or in the player, everything stops.
        if (state.value.current?.uri == uri) {
            stop()
            return
        }
        val active = controller.value ?: return
        if (active.currentMediaItem?.mediaId == uri) {
            stop()
            return
        }
        // Removal walks backwards so that each removal leaves the indices still to be visited
        // unchanged; every matching entry is removed.
        for (index in active.mediaItemCount - 1 downTo 0) {
            if (active.getMediaItemAt(index).mediaId == uri) active.removeMediaItem(index)
        }
    }

    /**
     * Removes the listener and stops polling. Releasing the future disconnects the controller when
     * it has connected.
     */
    override fun onCleared() {
        controller.value?.removeListener(listener)
        progressJob?.cancel()
        future?.let(MediaController::releaseFuture)
        super.onCleared()
    }
}
