/*
 * Keeps the download queue in memory as a StateFlow, mirrors it to a JSON file through AtomicFile,
 * and holds a few SharedPreferences settings. Each queue change runs under a monitor lock,
 * replaces the whole list, then calls persist. persist only signals a conflated channel; one
 * coroutine started in init drains it and writes the newest list under a mutex. load replaces the
 * in-memory list when the file exists, so it should run before items are queued. update throttles
 * progress-only changes so frequent callbacks flood neither observers nor disk.
 */
package br.com.velvidor.audiomp3

import android.content.Context
import android.os.SystemClock
import android.util.AtomicFile
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class DownloadRepository(private val context: Context) {
    private val storage = AtomicFile(File(context.filesDir, "downloads.json"))
    private val preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)

    private val mutableItems = MutableStateFlow<List<DownloadItem>>(emptyList())
    val items: StateFlow<List<DownloadItem>> = mutableItems.asStateFlow()

    private val mutableProcessing = MutableStateFlow(false)
    val processing: StateFlow<Boolean> = mutableProcessing.asStateFlow()

    private val mutableEngine = MutableStateFlow(EngineStatus())
    val engineStatus: StateFlow<EngineStatus> = mutableEngine.asStateFlow()

    /**
     * Guards each read-modify-write of mutableItems and the two progress timestamps; assigning a
     * StateFlow value is thread-safe, but mapping the old list and storing the result is not
     * atomic.
     */
    private val lock = Any()
    // Write requests are conflated; a single consumer serializes disk writes.
    private val writes = Channel<Unit>(Channel.CONFLATED)
    /**
     * Shared by the background consumer and direct flush callers, so two writes never interleave
     * and lastWritten is only touched by one writer at a time.
     */
    private val diskLock = Mutex()
    /**
     * Last list written successfully; because lists compare element by element, an unchanged list
     * skips the disk write.
     */
    private var lastWritten: List<DownloadItem>? = null
    private var lastProgressSave = 0L
    private var lastProgressUpdate = 0L
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        scope.launch {
            // runCatching keeps one failed write from ending the loop; lastWritten stays
            // unchanged, so the next signal retries the newest list.
            for (ignored in writes) runCatching { flush() }
        }
    }

    internal fun setProcessing(value: Boolean) {
        mutableProcessing.value = value
    }

    /**
     * Callers can await this to make sure the current list is on disk; it waits on the same mutex
     * as the background consumer.
     */
    suspend fun flush() = withContext(Dispatchers.IO) { diskLock.withLock { writeSnapshot() } }

    suspend fun load() = withContext(Dispatchers.IO) {
        synchronized(lock) {
            try {
                if (storage.baseFile.exists()) {
                    val text = storage.openRead().bufferedReader().use { it.readText() }
                    val stored = JSONArray(text)
                    mutableItems.value = (0 until stored.length()).map {
                        DownloadItem.fromJson(stored.getJSONObject(it))
                    }.map { item ->
                        if (item.active) {
                            item.copy(
                                state = DownloadState.FAILED,
                                percent = 0f,
                                detail = "Interrompido ao encerrar o aplicativo. Toque em Tentar novamente.",
                            )
                        } else {
                            item
                        }
                    }
                    // Queues a write so the rewritten states reach the file.
                    persist()
                }
                // Transfer folders are named by item id; only retryable or waiting items keep
                // theirs.
                val resumableIds = mutableItems.value
                    .filter { it.retryable || it.state == DownloadState.WAITING }
                    .map { it.id }
                    .toSet()
                val now = System.currentTimeMillis()
                // Remove transfer folders of items that can no longer be resumed or older than a week.
                File(context.filesDir, "transfers").listFiles()?.forEach {
                    // The age limit is 7*24*60*60*1000 = 604,800,000 ms, so a folder for a
                    // resumable item is still deleted if it was last modified eight days ago.
                    if (it.name !in resumableIds || now - it.lastModified() > 7 * 24 * 60 * 60 * 1000L) {
                        it.deleteRecursively()
                    }
                }
            } catch (e: Exception) {
                Log.e("AudioMP3", "Falha ao carregar o histórico")
                // Any exception, including malformed JSON, lands here; the list is assigned only
                // after every entry parses, so it is either fully replaced or left as before.
                mutableEngine.value = EngineStatus(
                    false,
                    "Não foi possível ler o histórico de downloads.",
                )
            }
        }
    }

    fun setEngineStatus(ready: Boolean, message: String) {
        mutableEngine.value = EngineStatus(ready, message)
    }

    /**
     * A missing key parses as an empty object; an unparsable value falls back to default options.
     */
    fun options(): MediaOptions = runCatching {
        MediaOptions.fromJson(JSONObject(preferences.getString("options", "{}")!!))
    }.getOrElse { MediaOptions() }

    fun saveOptions(options: MediaOptions) =
        preferences.edit().putString("options", options.toJson().toString()).apply()

    fun destination(): String? = preferences.getString("treeUri", null)
    /**
     * Passing null stores no value, so destination() returns null afterwards.
     */
    fun saveDestination(uri: String?) = preferences.edit().putString("treeUri", uri).apply()

    private val mutableDarkTheme = MutableStateFlow(
        preferences.getBoolean("darkTheme", false)
    )
    internal val darkThemeState: StateFlow<Boolean> = mutableDarkTheme.asStateFlow()
    fun darkTheme(): Boolean = mutableDarkTheme.value
    /**
     * The flow changes at once, while apply writes the preference in the background.
     */
    fun saveDarkTheme(dark: Boolean) {
        mutableDarkTheme.value = dark
        preferences.edit().putBoolean("darkTheme", dark).apply()
    }

    fun enqueue(
        videos: List<Video>,
        options: MediaOptions,
        treeUri: String?,
        playlist: String?,
        localSourceUri: String? = null,
    ): Int = synchronized(lock) {
        // Only active or waiting items count as duplicates, so a finished, failed or cancelled
        // video with the same settings can be queued again.
        val active = mutableItems.value.filter { it.active || it.state == DownloadState.WAITING }
        // Example: three videos, one unavailable and one already waiting with equal settings, add
        // one item and return 1.
        val newItems = videos.filter { it.available }.distinctBy { it.id }.map {
            DownloadItem(
                video = it,
                options = options,
                treeUri = treeUri,
                playlistFolder = playlist,
                localSourceUri = localSourceUri,
            )
        }.filter { item ->
            // Skip videos already queued with the same output settings.
            active.none {
                it.video.id == item.video.id &&
                    it.options == item.options &&
                    it.treeUri == item.treeUri &&
                    it.playlistFolder == item.playlistFolder &&
                    it.localSourceUri == item.localSourceUri
            }
        }
        mutableItems.value = mutableItems.value + newItems
        persist()
        newItems.size
    }

    fun find(id: String): DownloadItem? = mutableItems.value.firstOrNull { it.id == id }

    fun update(
        id: String,
        progressOnly: Boolean = false,
        transform: (DownloadItem) -> DownloadItem,
    ) {
        synchronized(lock) {
            // Progress updates are applied at most every 200 ms and saved at most every 5 s.
            val now = SystemClock.elapsedRealtime()
            if (progressOnly) {
                // A throttled progress update is dropped, not deferred: with calls at 0, 150 and
                // 250 ms, the 150 ms change never applies.
                if (now - lastProgressUpdate < 200) return
                lastProgressUpdate = now
            }
            mutableItems.value = mutableItems.value.map { if (it.id == id) transform(it) else it }
            // Other updates always persist; progress is saved only if more than 5 s passed since
            // the last save, and any save resets that clock.
            if (!progressOnly || now - lastProgressSave > 5_000L) {
                persist()
                lastProgressSave = now
            }
        }
    }

    /**
     * For an item that is not retryable the list is unchanged, and writeSnapshot's equality check
     * skips the write.
     */
    fun retry(id: String) = update(id) {
        if (it.retryable) it.copy(
            state = DownloadState.WAITING,
            percent = 0f,
            detail = "Aguardando nova tentativa",
            outputUri = null,
        )
        else it
    }

    fun cancel(id: String) = update(id) {
        if (it.active || it.state == DownloadState.WAITING) {
            it.copy(state = DownloadState.CANCELLED, percent = 0f, detail = "Download cancelado")
        } else {
            it
        }
    }

    fun cancelAll() = synchronized(lock) {
        mutableItems.value = mutableItems.value.map {
            if (it.active || it.state == DownloadState.WAITING) {
                it.copy(state = DownloadState.CANCELLED, percent = 0f, detail = "Download cancelado")
            } else {
                it
            }
        }
        persist()
    }

    fun remove(id: String) = synchronized(lock) {
        // Active and waiting items stay; they must be cancelled before they can be removed.
        mutableItems.value = mutableItems.value.filterNot { it.id == id && !it.active && it.state != DownloadState.WAITING }
        persist()
    }

    fun clearFinished() = synchronized(lock) {
        mutableItems.value = mutableItems.value.filter { it.active || it.state == DownloadState.WAITING }
        persist()
    }

    fun forgetFile(uri: String) = forgetFiles(setOf(uri))

    fun forgetFiles(uris: Set<String>) = synchronized(lock) {
        mutableItems.value = mutableItems.value.filterNot {
            // Only finished entries whose output matches are dropped; running or waiting ones stay
            // even if their URI is listed.
            it.outputUri in uris && !it.active && it.state != DownloadState.WAITING
        }
        persist()
    }

    private fun persist() {
        // trySend on a conflated channel never suspends; several signals before the consumer wakes
        // collapse into one write of the latest list.
        writes.trySend(Unit)
    }

    private fun writeSnapshot() {
        // Read without the monitor lock; each list value is replaced whole, never mutated, so the
        // snapshot is one consistent version.
        val snapshot = mutableItems.value
        if (snapshot == lastWritten) return
        // AtomicFile retains the previous file until finishWrite succeeds; on
        // failure lastWritten is unchanged, so the next write retries the latest snapshot.
        var output: FileOutputStream? = null
        try {
            output = storage.startWrite()
            output.write(JSONArray(snapshot.map { it.toJson() }).toString().toByteArray())
            storage.finishWrite(output)
            lastWritten = snapshot
        } catch (error: Exception) {
            output?.let { storage.failWrite(it) }
            Log.e("AudioMP3", "Falha ao salvar o histórico")
            // Rethrown so flush callers see the failure; the background loop catches it instead.
            throw error
        }
    }
}
