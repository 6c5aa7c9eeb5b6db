/*
 * Connects the UI to the app-wide repository, download engine, media library and access services
 * that the AudioApplication exposes, and keeps all screen state in one MainState flow that is
 * changed only through copy-based updates. The main path is search, then applyResult, toggle or
 * selectAll, optional loadResolutions, enqueue and finally startDownloads. Searches and resolution
 * lookups are tracked by id tokens and a generation counter, so late results from replaced work
 * are dropped. The queueLocked check blocks most edits while the queue is busy. Collectors started
 * in init react to access changes by cancelling work, trimming the selection and showing access
 * messages.
 */
package br.com.velvidor.audiomp3

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast throws ClassCastException if the Application passed in is not an AudioApplication.
     */
    private val app = application as AudioApplication
    private var searchJob: Job? = null
    /**
     * Token of the latest search or loadMore; running jobs compare their own id with it to drop
     * stale results, and it is also the key given to engine.cancel.
     */
    private var searchId: String? = null
    /**
     * Raised by every cancelResolution. A loadResolutions job reads it after its own cancel, for
     * example 3. If the user later changes the selection it becomes 4, and the old job's finally
     * sees 3 ≠ 4 and leaves loadingResolutions alone.
     */
    private var resolutionGeneration = 0
    private var resolutionJob: Job? = null
    /**
     * Engine query id of the video whose resolutions are being fetched, kept so cancelResolution
     * can stop that single engine call.
     */
    private var resolutionId: String? = null
    val downloads = app.repository.items
    val processingDownloads = app.repository.processing
    /**
     * Maps the download list on Dispatchers.Default, skips equal results, and stays shared for 5
     * seconds after the last subscriber leaves; it starts as an empty list.
     */
    val downloadOverview = MappedItemsFlow(downloads)
        .distinctUntilChanged()
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val engineStatus = app.repository.engineStatus
    val library = app.library.items
    val deviceEmail = app.deviceEmail
    val access = app.access.state
    internal val checkout = app.access.checkout
    /**
     * Options are first filtered as if VIP were off; VipCollector replaces them once the real
     * access state arrives.
     */
    private val mutableState = MutableStateFlow(
        MainState(
            options = app.repository.options().availableWithVip(false),
            treeUri = app.repository.destination(),
            darkTheme = app.repository.darkTheme(),
        )
    )
    val state = mutableState.asStateFlow()

    /**
     * Worked out again on each read from the current downloads, the preparing flags and the
     * processing flow; DownloadQueuePolicy decides what counts as locked.
     */
    private val queueLocked
        get() = DownloadQueuePolicy.isLocked(
            items = downloads.value,
            preparing = state.value.enqueueing || state.value.importingVideo,
            processing = processingDownloads.value,
        )

    init {
        // Cancels search and resolution work once access is known to be denied.
        viewModelScope.launch { access.collect(AccessStateCollector()) }
        // VipFlow does not dedupe, so every access emission recomputes options and the selection
        // limit.
        viewModelScope.launch { VipFlow(access).collect(VipCollector()) }
        viewModelScope.launch {
            // distinctUntilChanged shows each access message once per change, and null or blank
            // texts are ignored.
            access.map { it.message }
                .distinctUntilChanged()
                .collect { text -> if (!text.isNullOrBlank()) message(text, false) }
        }
        viewModelScope.launch {
            access.collect { current ->
                val task = withContext(NonCancellable + Dispatchers.Default) {
                    app.access.enforceRestrictions(current.vipFeaturesAvailable)
                }
                // The service is started only when a task came back and is still running; a null
                // task does nothing.
                if (task?.isCompleted == false) DownloadService.start(app)
            }
        }
    }

    internal suspend fun createCheckout(plan: VipPlan) = app.access.createCheckoutFor(plan)

    internal suspend fun cancelCheckout(orderRef: String) =
        app.access.cancelCheckoutIfPending(orderRef)

    internal suspend fun bindVipAccount(email: String, birthDate: String, transferToken: String?) =
        app.access.bindVipAccount(email, birthDate, transferToken)

    /**
     * A forced refresh from a user action checks internet first and reports the error. An on-open
     * refresh skips that check but still forces the access check. If the on-open check changed
     * access and any item is WAITING, downloads are started again.
     */
    fun refreshAccess(force: Boolean = false, onOpen: Boolean = false) {
        if (force && !onOpen) {
            try {
                app.requireInternet()
            } catch (error: InternetUnavailableException) {
                message(friendlyError(error), true)
                return
            }
        }
        viewModelScope.launch {
            val changed = app.access.check(force = force || onOpen)
            if (changed && onOpen) {
                val hasWaitingTask = downloads.value.any { it.state == DownloadState.WAITING }
                if (hasWaitingTask) startDownloads()
            }
        }
    }

    /**
     * Ignored while the queue is locked. It cancels running work and clears the old result and
     * selection so they never appear beside a new URL; unlike clearSearch it keeps
     * resolutionNotice and messageIsError.
     */
    fun setUrl(value: String) {
        if (queueLocked) return
        cancelSearch()
        cancelResolution()
        mutableState.update {
            it.copy(
                url = value,
                result = null,
                selected = emptySet(),
                message = null,
                searchFinished = false,
            )
        }
    }

    fun clearSearch() {
        if (queueLocked) return
        cancelSearch()
        cancelResolution()
        mutableState.update {
            it.copy(
                url = "",
                result = null,
                selected = emptySet(),
                message = null,
                messageIsError = false,
                resolutionNotice = null,
                searchFinished = false,
            )
        }
    }

    fun setTab(queue: Boolean) {
        navigate(if (queue) AppTab.QUEUE else AppTab.DOWNLOAD)
    }

    /**
     * The library selection survives only when the target tab is LIBRARY; any other tab clears it.
     * showQueue always mirrors the tab, and opening the library asks for a non-forced refresh.
     */
    fun navigate(tab: AppTab) {
        mutableState.update {
            it.copy(
                message = null,
                showQueue = tab == AppTab.QUEUE,
                tab = tab,
                librarySelected = if (tab == AppTab.LIBRARY) it.librarySelected else emptySet(),
                librarySelectionMode = tab == AppTab.LIBRARY && it.librarySelectionMode,
            )
        }
        if (tab == AppTab.LIBRARY) refreshLibrary(force = false)
    }

    fun setDarkTheme(dark: Boolean) {
        app.repository.saveDarkTheme(dark)
        mutableState.update { it.copy(darkTheme = dark) }
    }

    fun refreshLibrary(force: Boolean = true) {
        viewModelScope.launch { app.library.refresh(force) }
    }

    /**
     * Always turns selection mode on, even when removing the last URI leaves the set empty.
     */
    fun toggleLibraryFile(uri: String) {
        if (state.value.deletingFiles) return
        mutableState.update {
            val selected = if (uri in it.librarySelected) it.librarySelected - uri else it.librarySelected + uri
            it.copy(librarySelected = selected, librarySelectionMode = true)
        }
    }

    fun beginLibrarySelection(uri: String) {
        if (state.value.deletingFiles) return
        mutableState.update {
            it.copy(
                librarySelectionMode = true,
                librarySelected = it.librarySelected + uri,
            )
        }
    }

    fun endLibrarySelection() {
        if (state.value.deletingFiles) return
        mutableState.update {
            it.copy(librarySelectionMode = false, librarySelected = emptySet())
        }
    }

    fun selectLibraryFiles(uris: Set<String>) {
        if (state.value.deletingFiles) return
        mutableState.update { it.copy(librarySelected = uris) }
    }

    fun deleteFile(item: LibraryItem) {
        deleteFiles(listOf(item))
    }

    /**
     * Runs in app.scope, not viewModelScope, so deletion keeps going if this ViewModel is cleared.
     * deletingFiles blocks overlapping calls, and only the first item's URI is marked as deleting.
     * Deleted URIs are forgotten by the repository and dropped from the selection. Failures are
     * counted, and the first one is shown.
     */
    fun deleteFiles(items: List<LibraryItem>, onDeleted: (Set<String>) -> Unit = {}) {
        if (state.value.deletingFiles || items.isEmpty()) return
        mutableState.update { it.copy(deletingFiles = true, deletingLibraryUri = items.first().uri) }
        app.scope.launch {
            try {
                val result = app.library.deleteAll(items)
                app.repository.forgetFiles(result.deleted)
                onDeleted(result.deleted)
                mutableState.update { it.copy(librarySelected = it.librarySelected - result.deleted) }
                if (result.failures.isNotEmpty()) {
                    message(
                        "${result.failures.size} arquivo(s) não foram excluídos. ${result.failures.first()}",
                        true
                    )
                }
            } catch (error: Exception) {
                message(friendlyError(error), true)
            } finally {
                // Selection mode stays on only if URIs are still selected. For example, with 3
                // selected, 2 deleted and 1 failed, the mode stays on with 1 selected.
                mutableState.update {
                    val stillHasSelection = it.librarySelectionMode && it.librarySelected.isNotEmpty()
                    it.copy(
                        deletingFiles = false,
                        deletingLibraryUri = null,
                        librarySelectionMode = stillHasSelection,
                    )
                }
            }
        }
    }

    fun cancelAllDownloads() {
        DownloadService.cancelAll(app)
    }

    fun dismissMessage() {
        mutableState.update { it.copy(message = null) }
    }

    /**
     * VIP-only options are rejected silently for non-VIP users. Options are saved before the state
     * changes.
     */
    fun setOptions(options: MediaOptions) {
        if (queueLocked) return
        if (options.requiresVip && !access.value.vipFeaturesAvailable) return
        app.repository.saveOptions(options)
        mutableState.update { it.copy(options = options) }
    }

    fun setDestination(uri: Uri?) {
        if (queueLocked) return
        app.repository.saveDestination(uri?.toString())
        mutableState.update { it.copy(treeUri = uri?.toString()) }
    }

    fun message(message: String, error: Boolean = false) {
        mutableState.update { it.copy(message = message, messageIsError = error) }
    }

    /**
     * Removing an id is always allowed. When adding, non-VIP users get a single-item set. For
     * example, with {a} selected and b toggled, a non-VIP user gets {b} and a VIP user gets {a,
     * b}. Pending resolution lookups are cancelled because they covered the old selection.
     */
    fun toggle(id: String) {
        if (queueLocked) return
        cancelResolution()
        mutableState.update {
            val selected = if (id in it.selected) it.selected - id
            else if (access.value.vipFeaturesAvailable) it.selected + id else setOf(id)
            it.copy(selected = selected)
        }
    }

    /**
     * Selecting all is VIP-only and picks only available videos; deselecting clears the set for
     * anyone.
     */
    fun selectAll(selected: Boolean) {
        if (queueLocked) return
        if (selected && !access.value.vipFeaturesAvailable) return
        cancelResolution()
        mutableState.update {
            val ids = if (selected) it.result?.videos.orEmpty()
                .filter(Video::available).map(Video::id).toSet()
            else emptySet()
            it.copy(selected = ids)
        }
    }

    /**
     * Resets result, selection and tab before launching. completed stays false when the access
     * check returns early, so searchFinished is false then; it becomes true on success or on an
     * error. On cancellation the engine is told to stop this id and the exception is rethrown so
     * the coroutine finishes cancelling.
     */
    fun search(overrideUrl: String? = null) {
        if (queueLocked || !access.value.allowed) return
        cancelSearch()
        cancelResolution()
        val inputUrl = overrideUrl ?: state.value.url
        val id = "search-${UUID.randomUUID()}"
        searchId = id
        mutableState.update {
            it.copy(searching = true, result = null, selected = emptySet(), message = null, showQueue = false, resolutionNotice = null, tab = AppTab.DOWNLOAD, searchFinished = false)
        }
        searchJob = viewModelScope.launch {
            var completed = false
            try {
                app.requireInternet()
                if (!app.access.check()) return@launch
                val result = app.engine.search(inputUrl, id)
                // If the job was cancelled while engine.search was running, this throws instead of
                // applying the result.
                ensureActive()
                if (searchId == id) applyResult(result)
                completed = true
            } catch (error: CancellationException) {
                app.engine.cancel(id)
                throw error
            } catch (error: Exception) {
                if (searchId == id) message(friendlyError(error), true)
                completed = true
            } finally {
                // Only the latest search may clear searching, so a replaced search cannot turn off
                // the spinner of a newer one.
                if (searchId == id) {
                    mutableState.update { it.copy(searching = false, searchFinished = completed) }
                }
            }
        }
    }

    /**
     * Playlists start with nothing selected, while single results preselect every available video.
     * The result's notice becomes a non-error message.
     */
    internal fun applyResult(result: SearchResult) {
        mutableState.update {
            it.copy(
                result = result,
                selected = if (result.playlist) emptySet() else result.videos.filter(Video::available).map(Video::id).toSet(),
                message = result.notice,
                messageIsError = false,
                searchFinished = true,
            )
        }
    }

    /**
     * Needs a previous result with nextPage and sourceUrl, and no search in progress. The result
     * is not cleared; the new page is merged into the previous snapshot.
     */
    fun loadMore() {
        if (queueLocked) return
        val previous = state.value.result ?: return
        val next = previous.nextPage ?: return
        val sourceUrl = previous.sourceUrl ?: return
        if (state.value.searching) return
        val id = "search-${UUID.randomUUID()}"
        searchId = id
        mutableState.update { it.copy(searching = true) }
        searchJob = viewModelScope.launch {
            try {
                app.requireInternet()
                if (!app.access.check()) return@launch
                val result = app.engine.search(sourceUrl, id, next)
                ensureActive()
                if (searchId == id) {
                    mutableState.update {
                        // Junta as páginas sem repetir vídeos já listados
                        val videos = (previous.videos + result.videos).distinctBy(Video::id)
                        it.copy(result = previous.copy(videos = videos, nextPage = result.nextPage))
                    }
                }
            } catch (error: CancellationException) {
                app.engine.cancel(id)
                throw error
            } catch (error: Exception) {
                if (searchId == id) message(friendlyError(error), true)
            } finally {
                if (searchId == id) {
                    mutableState.update { it.copy(searching = false) }
                }
            }
        }
    }

    /**
     * The engine is cancelled before the job, and searchId is cleared so the cancelled job's
     * finally skips its state update; searching is then reset here.
     */
    fun cancelSearch() {
        searchId?.let(app.engine::cancel)
        searchJob?.cancel()
        searchId = null
        mutableState.update { it.copy(searching = false) }
    }

    /**
     * Only selected videos are handled, one at a time. Videos that already have resolutions are
     * kept as they are. Each of the others is searched again by its own URL.
     */
    fun loadResolutions() {
        if (queueLocked || !access.value.allowed) return
        cancelResolution()
        val generation = resolutionGeneration
        val current = state.value.result
        val selectedVideos = current?.videos.orEmpty().filter { it.id in state.value.selected }
        if (selectedVideos.isEmpty()) return
        mutableState.update {
            it.copy(
                loadingResolutions = true,
                resolutionNotice = "Consultando resoluções: 0 de ${selectedVideos.size}",
            )
        }
        resolutionJob = viewModelScope.launch {
            try {
                app.requireInternet()
                if (!app.access.check()) return@launch
                val updates = linkedMapOf<String, Video>()
                selectedVideos.forEachIndexed { index, video ->
                    if (video.resolutions.isNotEmpty()) {
                        updates[video.id] = video
                    } else {
                        resolutionId = "resolution-${UUID.randomUUID()}"
                        val resolved = app.engine.search(video.url, resolutionId!!)
                        ensureActive()
                        // A match by id comes first, then the 1-based playlistIndex (index 3 reads
                        // position 2), then the first video. An empty result list makes first()
                        // throw, which the generic catch reports.
                        val match = resolved.videos.firstOrNull { it.id == video.id }
                            ?: video.playlistIndex?.let { resolved.videos.getOrNull(it - 1) }
                            ?: resolved.videos.first()
                        // The original id is put back so selection keys still match after the
                        // merge.
                        updates[video.id] = match.copy(id = video.id)
                    }
                    mutableState.update {
                        it.copy(resolutionNotice = "Consultando resoluções: ${index + 1} de ${selectedVideos.size}")
                    }
                }
                // Merges into the current result, not the snapshot taken earlier, replacing only
                // the ids that were looked up.
                mutableState.update {
                    it.copy(
                        result = it.result?.copy(videos = it.result.videos.map { video -> updates[video.id] ?: video }),
                        resolutionNotice = "Resoluções consultadas. Cada vídeo respeita o limite escolhido quando houver um formato compatível.",
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                message(friendlyError(error), true)
            } finally {
                if (generation == resolutionGeneration) {
                    mutableState.update { it.copy(loadingResolutions = false) }
                }
            }
        }
    }

    /**
     * Bumping the generation first makes any running job's finally skip its update, and the flag
     * is cleared here instead.
     */
    internal fun cancelResolution() {
        resolutionGeneration += 1
        resolutionId?.let(app.engine::cancel)
        resolutionJob?.cancel()
        resolutionId = null
        mutableState.update { it.copy(loadingResolutions = false) }
    }

    fun cancelResolutions() {
        cancelResolution()
    }

    /**
     * Works on a snapshot of the state, using only selected videos that are available. Non-VIP
     * users are stopped when they pick more than one video or VIP options. A playlist subfolder is
     * used only when more than one playlist item is queued. enqueue returns how many items were
     * added; 0 means all were already queued. The Queue tab opens either way.
     */
    fun enqueue() {
        if (queueLocked || state.value.searching || state.value.updating || state.value.loadingResolutions || !access.value.allowed) return
        val stateNow = state.value
        val result = stateNow.result ?: return
        val selectedVideos = result.videos.filter { it.id in stateNow.selected && it.available }
        if (selectedVideos.isEmpty()) return
        mutableState.update { it.copy(enqueueing = true) }
        viewModelScope.launch {
            try {
                app.requireInternet()
                if (!app.access.check()) return@launch
                if (!access.value.vipFeaturesAvailable && (selectedVideos.size > 1 || stateNow.options.requiresVip)) {
                    message(access.value.vipRequiredMessage, false)
                    return@launch
                }
                val folder = if (result.playlist && selectedVideos.size > 1) safeFolderName(result.title) else null
                val added = app.repository.enqueue(selectedVideos, stateNow.options, stateNow.treeUri, folder)
                if (added > 0) startDownloads()
                mutableState.update {
                    it.copy(
                        message = if (added > 0) null else "Os itens já estão na fila.",
                        messageIsError = false,
                        showQueue = true,
                        tab = AppTab.QUEUE,
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                message(friendlyError(error), true)
            } finally {
                mutableState.update { it.copy(enqueueing = false) }
            }
        }
    }

    /**
     * The bitrate default is read from the current options at call time. The snapshot is taken
     * before importingVideo is set.
     */
    fun enqueueLocalVideo(uri: Uri, bitrate: Int = state.value.options.bitrate, title: String? = null) {
        if (queueLocked || state.value.searching || state.value.updating || state.value.loadingResolutions) return
        val snapshot = state.value
        mutableState.update { it.copy(importingVideo = true) }
        viewModelScope.launch {
            runEnqueueLocalVideo(uri, bitrate, title, snapshot)
        }
    }

    /**
     * Only items the repository can find and that are retryable go on. Setting enqueueing makes
     * queueLocked true until retryDownload finishes.
     */
    fun retry(id: String) {
        if (queueLocked || state.value.searching || state.value.updating || state.value.loadingResolutions) return
        val item = app.repository.find(id)?.takeIf(DownloadItem::retryable) ?: return
        mutableState.update { it.copy(enqueueing = true) }
        viewModelScope.launch { retryDownload(item, id) }
    }

    /**
     * Items with a local source skip the internet check, and non-VIP local items also skip the
     * access check. A remote item whose access check fails sends the user back to the Download
     * tab. VIP items need VIP features to be available now.
     */
    private suspend fun retryDownload(item: DownloadItem, id: String) {
        try {
            if (item.localSourceUri == null) requireInternet(app)
            val available = if (item.localSourceUri != null && !item.requiresVip) true else app.access.check()
            if (item.localSourceUri == null && !available) {
                navigate(AppTab.DOWNLOAD)
                return
            }
            if (item.requiresVip && !access.value.vipFeaturesAvailable) {
                message(access.value.vipRequiredMessage)
                return
            }
            app.repository.retry(id)
            startDownloads()
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            message(throwable.friendlyError(), error = true)
        } finally {
            // Always clear the enqueueing flag that retry set, whatever the outcome.
            mutableState.update { it.copy(enqueueing = false) }
        }
    }

    fun cancel(id: String) { DownloadService.cancel(app, id) }

    fun remove(id: String) { app.repository.remove(id) }

    fun clearFinished() { app.repository.clearFinished() }

    /**
     * If the service cannot start, every WAITING item is marked FAILED with a detail, so the queue
     * shows them as failed and not as waiting.
     */
    internal fun startDownloads() {
        try {
            DownloadService.start(app)
        } catch (error: Exception) {
            app.repository.items.value
                .filter { it.state == DownloadState.WAITING }
                .forEach { item ->
                    app.repository.update(item.id) {
                        it.copy(
                            state = DownloadState.FAILED,
                            detail = "Não foi possível iniciar o serviço. Abra o app e tente novamente.",
                        )
                    }
                }
            message(friendlyError(error), true)
        }
    }

    /**
     * Refuses with a message while the queue is locked or a search or resolution lookup is
     * running. The updating flag blocks enqueue, retry and local imports until this finishes. The
     * engine is marked ready only after a successful update.
     */
    fun updateEngine() {
        if (queueLocked || state.value.searching || state.value.loadingResolutions) {
            message("Aguarde as operações terminarem para atualizar.")
            return
        }
        mutableState.update {
            it.copy(
                updating = true,
                message = "Atualizando o mecanismo de download…",
                messageIsError = false,
            )
        }
        viewModelScope.launch {
            try {
                val result = app.engine.update()
                message(result)
                app.repository.setEngineStatus(true, "Pronto para começar")
            } catch (error: Exception) {
                message(friendlyError(error), true)
            } finally {
                mutableState.update { it.copy(updating = false) }
            }
        }
    }

    /**
     * Both cancel calls also tell the engine to stop its active queries.
     */
    override fun onCleared() {
        cancelSearch()
        cancelResolution()
        super.onCleared()
    }


    /**
     * Accepts only content URIs and the bitrates 128, 192, 256 and 320. A bitrate above 192
     * refreshes access and then needs VIP features.
     */
    private suspend fun runEnqueueLocalVideo(
        uri: Uri,
        bitrateKbps: Int,
        localTitle: String?,
        snapshot: MainState
    ) {
        try {
            require(uri.scheme == "content") { "Selecione um vídeo do aparelho." }
            require(bitrateKbps in listOf(128, 192, 256, 320)) { "Qualidade de áudio inválida." }
            // Qualidades acima de 192 kbps exigem acesso VIP.
            if (bitrateKbps > 192) {
                app.access.check()
                require(access.value.vipFeaturesAvailable) { access.value.vipRequiredMessage }
            }
            // The display name is read on the IO dispatcher; a null cursor, empty cursor or null
            // name falls back to the default title.
            val displayName = withContext(Dispatchers.IO) {
                app.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            } ?: "Vídeo do aparelho"
            // ID estável derivado da URI, para que o mesmo arquivo não entre na fila duas vezes.
            val id = "local-${UUID.nameUUIDFromBytes(uri.toString().toByteArray())}"
            // For example, "clip.final.mp4" becomes "clip.final", and ".mp4" becomes blank and
            // falls back to the default.
            val cleanTitle = localTitle
                ?: displayName.substringBeforeLast('.').ifBlank { "Vídeo do aparelho" }
            val video = Video(
                id = id,
                title = cleanTitle,
                channel = "Arquivo do aparelho",
                duration = 0.0,
                thumbnail = null,
                sourceUrl = uri.toString(),
                source = "Arquivo do aparelho",
            )
            // Options are forced to MP3 at the chosen bitrate with no height.
            val added = app.repository.enqueue(
                videos = listOf(video),
                options = snapshot.options.copy(format = MediaFormat.MP3, bitrate = bitrateKbps, height = null),
                treeUri = snapshot.treeUri,
                playlist = null,
                localSourceUri = uri.toString(),
            )
            if (added > 0) startDownloads()
            mutableState.update {
                it.copy(
                    message = if (added > 0) null else "O vídeo já está na fila.",
                    messageIsError = false,
                    showQueue = true,
                    tab = AppTab.QUEUE,
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            message(error.friendlyError(), true)
        } finally {
            mutableState.update {
                it.copy(
                    importingVideo = false,
                )
            }
        }
    }

    /**
     * Maps each access state to its VIP flag by implementing collect directly. As a data class it
     * compares equal when the upstream flow is equal.
     */
    private data class VipFlow(private val upstream: Flow<AccessState>) : Flow<Boolean> {
        override suspend fun collect(collector: FlowCollector<Boolean>) {
            upstream.collect { state -> collector.emit(state.vipFeaturesAvailable) }
        }
    }

    private inner class AccessStateCollector : FlowCollector<AccessState> {
        override suspend fun emit(value: AccessState) {
            // Acts only when access is known (ready) and denied.
            if (value.ready && !value.allowed) {
                cancelSearch(); cancelResolution()
            }
        }
    }

    /**
     * Options are filtered again from the saved ones but not saved back. When VIP is lost, a
     * selection of more than one is cut down to the set's first element, so {a, b, c} becomes {a}.
     */
    private inner class VipCollector : FlowCollector<Boolean> {
        override suspend fun emit(value: Boolean) {
            val options = app.repository.options().availableWithVip(value)
            mutableState.update {
                it.copy(
                    options = options,
                    selected = if (value || it.selected.size <= 1) it.selected else it.selected.take(1).toSet(),
                )
            }
        }
    }
}
