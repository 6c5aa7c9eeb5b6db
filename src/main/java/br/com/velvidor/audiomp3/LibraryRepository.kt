/*
 * Keeps the app's list of downloaded audio files in a StateFlow, built from a JSON file in app
 * storage, completed downloads and a MediaStore Downloads query, and saves it back with
 * AtomicFile. Every public change runs on the IO dispatcher under one Mutex, and the helpers
 * refreshLocked and persist expect the caller to already hold it. A conflated channel wakes a
 * background loop that reads embedded tags and fetches artwork in batches, applying each result
 * only if the item did not change meanwhile. Deleted or superseded URIs are kept in retiredUris so
 * later loads and scans do not bring them back.
 */
package br.com.velvidor.audiomp3

import android.content.ContentUris
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.AtomicFile
import android.util.Log
import androidx.core.net.toUri
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** Repositório principal da biblioteca, incluindo persistência e enriquecimento de metadados. */
class LibraryRepository(
    internal val context: Context,
    private val scope: CoroutineScope = (context.applicationContext as AudioApplication).scope,
    internal val music: MusicRepository = (context.applicationContext as AudioApplication).music,
) { private val file = AtomicFile(File(context.filesDir, "library.json"))
    /**
     * Guards mutableItems, retiredUris and the file; refreshLocked and persist do not take it
     * themselves, so every caller must hold it.
     */
    internal val mutex = Mutex()
    private val artwork = LibraryArtworkStore(context)
    /**
     * Conflated, so several scheduleMetadata calls made while a pass is running collapse into a
     * single extra pass.
     */
    private val metadataSignals = Channel<Unit>(Channel.CONFLATED)
    /**
     * Snapshot of the list from the last successful save; persist skips writing while both this
     * and the retired set are unchanged.
     */
    private var lastPersisted: List<LibraryItem>? = null
    /**
     * Time of the last scan in elapsedRealtime milliseconds, handed to
     * LibraryRefreshPolicy.shouldRefresh.
     */
    private var lastRefresh = -30_000L
    /**
     * URIs of deleted files and of old locations; load and refreshLocked leave these out, and add
     * removes a URI again when it is saved anew.
     */
    internal var retiredUris = emptySet<String>()
    private var lastRetiredUris = emptySet<String>()
    internal val mutableItems = MutableStateFlow<List<LibraryItem>>(emptyList())
    val items = mutableItems.asStateFlow()
    private val mutableLoaded = MutableStateFlow(false)
    val loaded = mutableLoaded.asStateFlow()

    /**
     * The loop lives as long as the scope; other errors are only logged so one failed pass does
     * not stop later ones, while cancellation is rethrown so the loop ends with the scope.
     */
    init {
        scope.launch(Dispatchers.IO) {
            for (signal in metadataSignals) try {
                enrichPending()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                Log.w("PlayX", "Não foi possível atualizar as informações da biblioteca", error)
            }
        }
    }

    /**
     * Any failure reading or parsing the file gives an empty stored list. The merge keeps stored
     * items first, so distinctBy prefers them over download entries with the same URI, then sorts
     * newest first. Example: a stored item with previousUris [a] hides a completed download whose
     * outputUri is a.
     */
    suspend fun load(downloads: List<DownloadItem>) = withContext(Dispatchers.IO) { mutex.withLock {
        val stored = runCatching {
            // The root may be the versioned object written by persist or a bare array of items.
            val root = JSONTokener(file.openRead().bufferedReader().use { it.readText() }).nextValue()
            val entries = if (root is JSONObject) {
                retiredUris = root.optJSONArray("retiredUris")?.let { array ->
                    (0 until array.length()).map(array::getString).toSet()
                } ?: emptySet()
                root.getJSONArray("items")
            } else root as JSONArray
            List(entries.length()) { LibraryItem.fromJson(entries.getJSONObject(it)) }
        }.getOrDefault(emptyList())
        // Only completed downloads that have an output URI become library items.
        val fromApp = downloads.filter { it.state == DownloadState.COMPLETED && it.outputUri != null }.map {
            LibraryItem(
                it.outputUri!!,
                it.video.title,
                it.detail,
                it.options.format,
                it.video.duration,
                it.video.thumbnail,
                artist = it.video.channel.takeUnless { channel -> channel == "Arquivo do aparelho" } ?: "",
                folder = outputFolder(it),
            )
        }
        val storedPreviousUris = stored.flatMap(LibraryItem::previousUris).toSet() + retiredUris
        mutableItems.value = (stored.filterNot { it.uri in retiredUris } +
            fromApp.filterNot { it.uri in storedPreviousUris }).distinctBy(LibraryItem::uri).sortedByDescending(LibraryItem::addedAt)
        // Migra referências de URIs antigos para o URI atual de cada item.
        stored.forEach { item -> item.previousUris.forEach { music.replaceFileUri(it, item.uri) } }
        // refreshLocked also persists and schedules metadata, so load needs no separate save.
        refreshLocked()
        mutableLoaded.value = true
    } }

    /**
     * Size comes from the asset descriptor; a null descriptor or any error gives 0. Tags are read
     * synchronously while the lock is held, before the entry is inserted.
     */
    suspend fun add(item: DownloadItem, uri: Uri, fileName: String) = withContext(Dispatchers.IO) { mutex.withLock {
        val size = runCatching { context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length.coerceAtLeast(0) } ?: 0L }.getOrDefault(0L)
        val entry = readMetadata(
            LibraryItem(
                uri.toString(),
                item.video.title,
                fileName,
                item.options.format,
                item.video.duration,
                item.video.thumbnail,
                sizeBytes = size,
                artist = item.video.channel.takeUnless { it == "Arquivo do aparelho" } ?: "",
                folder = outputFolder(item),
            )
        )
        // The new entry is placed first, so it replaces any older item with the same URI; the list
        // is not re-sorted here.
        mutableItems.value = (listOf(entry) + mutableItems.value).distinctBy(LibraryItem::uri)
        retiredUris = retiredUris - entry.uri
        persist()
        // Artwork fetching is left to the background loop.
        scheduleMetadata()
    } }
    suspend fun refresh(force: Boolean = true) = withContext(Dispatchers.IO) {
        mutex.withLock {
            // With force true the policy decides whether to scan; refreshLocked records the new
            // lastRefresh.
            if (LibraryRefreshPolicy.shouldRefresh(lastRefresh, SystemClock.elapsedRealtime(), force)) refreshLocked()
        }
    }

    suspend fun delete(item: LibraryItem) = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Throws IllegalArgumentException when the item is already gone; if deleteUri throws,
            // nothing below runs and the list stays as it was.
            require(mutableItems.value.any { it.uri == item.uri }) { "O arquivo não está mais na biblioteca." }
            deleteUri(item.uri)
            // Old locations are retired too, so a later scan cannot re-add the file under any URI
            // it once had.
            retiredUris = retiredUris + item.previousUris + item.uri
            mutableItems.value = mutableItems.value.filterNot { it.uri == item.uri }
            music.forgetFiles(setOf(item.uri))
            persist()
            artwork.removeUnused(mutableItems.value, listOf(item))
        }
    }

    /**
     * Failures are collected per item as a title plus friendlyError text instead of stopping the
     * loop; only the URIs that were really deleted are removed, retired and forgotten, followed by
     * one save at the end.
     */
    suspend fun deleteAll(items: List<LibraryItem>): LibraryDeleteResult = withContext(Dispatchers.IO) { mutex.withLock {
        val deleted = linkedSetOf<String>()
        val failures = mutableListOf<String>()
        // Duplicate URIs in the request are deleted only once.
        items.distinctBy(LibraryItem::uri).forEach { item ->
            try {
                deleteUri(item.uri)
                deleted += item.uri
            } catch (error: Exception) {
                failures += "${item.title}: ${friendlyError(error)}"
            }
        }
        mutableItems.value = mutableItems.value.filterNot { it.uri in deleted }
        val removed = items.filter { it.uri in deleted }
        retiredUris = retiredUris + removed.flatMap { it.previousUris + it.uri }
        music.forgetFiles(deleted)
        persist()
        artwork.removeUnused(mutableItems.value, removed)
        LibraryDeleteResult(deleted, failures)
    } }

    /**
     * A FileNotFoundException counts as already deleted. When the delete reports nothing removed,
     * it fails with IllegalStateException only if the file can still be opened; for example, 0
     * rows deleted with the file already gone is success. Other exceptions, such as security
     * errors, propagate to the caller.
     */
    private fun deleteUri(value: String) {
        val uri = value.toUri()
        // URIs de documento são excluídos via DocumentsContract; os demais pelo resolver.
        val deleted = try {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                DocumentsContract.deleteDocument(context.contentResolver, uri)
            } else {
                context.contentResolver.delete(uri, null, null) > 0
            }
        } catch (missing: FileNotFoundException) {
            true
        }
        if (!deleted) {
            // Só falha se o arquivo ainda puder ser aberto.
            val stillExists = try {
                // A null descriptor makes the expression null and so false; a successful open
                // gives Unit, which is not null.
                context.contentResolver.openAssetFileDescriptor(uri, "r")?.use {} != null
            } catch (missing: FileNotFoundException) {
                false
            }
            if (stillExists) error("Não foi possível excluir o arquivo.")
        }
    }

    /**
     * A failed query is logged and leaves the scan empty, so known items stay in the list and are
     * marked unavailable unless they can still be opened directly.
     */
    private fun refreshLocked() {
        val stored = mutableListOf<LibraryItem>()
        runCatching {
            val media = MediaStore.Downloads.EXTERNAL_CONTENT_URI
            val columns = arrayOf(
                MediaStore.Downloads._ID,
                MediaStore.Downloads.DISPLAY_NAME,
                MediaStore.Downloads.DATE_ADDED,
                MediaStore.Downloads.SIZE,
                MediaStore.Downloads.RELATIVE_PATH,
            )
            // Lista apenas arquivos concluídos deste aplicativo nas pastas PlayX e AudioMP3.
            val selection = "${MediaStore.Downloads.OWNER_PACKAGE_NAME}=? AND ${MediaStore.Downloads.IS_PENDING}=0" +
                " AND (${MediaStore.Downloads.RELATIVE_PATH} LIKE ? OR ${MediaStore.Downloads.RELATIVE_PATH} LIKE ?)"
            val selectionArgs = arrayOf(context.packageName, "Download/PlayX/%", "Download/AudioMP3/%")
            context.contentResolver.query(media, columns, selection, selectionArgs, null)?.use { cursor ->
                while (cursor.moveToNext()) {
                    val name = cursor.getString(1)
                    // Files whose extension matches no MediaFormat are skipped.
                    val format = MediaFormat.entries.firstOrNull { name.endsWith(".${it.extension}", true) } ?: continue
                    stored += LibraryItem(
                        ContentUris.withAppendedId(media, cursor.getLong(0)).toString(),
                        name.substringBeforeLast('.').replace(Regex(" \\[[A-Za-z0-9_-]{11}] - .*$"), ""),
                        name,
                        format,
                        addedAt = cursor.getLong(2) * 1000,
                        sizeBytes = cursor.getLong(3),
                        folder = cursor.getString(4).orEmpty().trimEnd('/'),
                    )
                }
            }
        }.onFailure { Log.w("PlayX", "Não foi possível consultar Downloads", it) }
        val previousItems = mutableItems.value
        val scannedByUri = stored.associateBy(LibraryItem::uri)
        val previousUris = previousItems.flatMap(LibraryItem::previousUris).toSet() + retiredUris
        val discovered = stored.filterNot { it.uri in previousUris }
        // Existing items come first, so their stored fields win over the scanned copy of the same
        // URI.
        val merged = (previousItems + discovered).distinctBy(LibraryItem::uri)
        mutableItems.value = merged.map { item ->
            val localSize = scannedByUri[item.uri]?.sizeBytes ?: runCatching {
                context.contentResolver.openAssetFileDescriptor(item.uri.toUri(), "r")
                    ?.use { it.length.coerceAtLeast(0) }
            }.getOrNull()
            // Descarta a capa local cujo arquivo não existe mais.
            val localArtwork = item.localArtwork?.takeIf { File(it).isFile }
            item.copy(
                available = localSize != null,
                sizeBytes = localSize ?: item.sizeBytes,
                folder = item.folder.ifBlank { scannedByUri[item.uri]?.folder.orEmpty() },
                localArtwork = localArtwork,
                artworkRead = item.artworkRead && (item.localArtwork == null || localArtwork != null),
            )
        }.sortedByDescending(LibraryItem::addedAt)
        mutableLoaded.value = true
        persist()
        scheduleMetadata()
        // Recorded even when the query failed.
        lastRefresh = SystemClock.elapsedRealtime()
    }

    /**
     * Takes the decoded last segment of the tree URI after the first colon, so "primary:Music/Mix"
     * gives "Music/Mix"; without a tree it uses the Download directory plus PlayX. The playlist
     * folder is appended, and blank parts are dropped.
     */
    private fun outputFolder(item: DownloadItem): String {
        val tree = item.treeUri?.let { selected ->
            Uri.decode(selected.toUri().lastPathSegment).orEmpty()
                .substringAfter(':')
        }
            ?: "${Environment.DIRECTORY_DOWNLOADS}/PlayX"
        return listOfNotNull(tree, item.playlistFolder).filter(String::isNotBlank).joinToString("/")
    }

    internal fun scheduleMetadata() {
        // trySend on a conflated channel does not suspend, so this can be called while holding the
        // mutex.
        metadataSignals.trySend(Unit)
    }

    /**
     * Reading tags and fetching artwork run without the lock, on a snapshot taken with one fixed
     * timestamp. Each batch of ten is then applied under the lock, item by item, only where the
     * current item still equals the snapshot; items deleted, retried or otherwise changed
     * meanwhile keep their new state. Each batch is saved on its own.
     */
    private suspend fun enrichPending() {
        val now = System.currentTimeMillis()
        val pending = mutableItems.value.filter {
            LibraryEnrichmentPolicy.needsMetadata(it, now) ||
                (LibraryEnrichmentPolicy.needsArtwork(it, now) && artwork.hasInternet())
        }
        pending.chunked(10).forEach { batch ->
            val updates = batch.associate { original ->
                val withMetadata = if (LibraryEnrichmentPolicy.needsMetadata(original, now)) readMetadata(original) else original
                val updated = if (LibraryEnrichmentPolicy.needsArtwork(withMetadata, now) && artwork.hasInternet()) {
                    // Nova busca de capa só depois de 6 horas.
                    withMetadata.copy(
                        localArtwork = artwork.fetch(withMetadata),
                        artworkRetryAt = now + 21_600_000L,
                    )
                } else withMetadata
                // Keyed by URI, keeping the original next to the result so the apply step can
                // detect changes.
                original.uri to (original to updated)
            }
            mutex.withLock {
                // Só aplica a atualização se o item não mudou durante a leitura.
                mutableItems.value = mutableItems.value.map { item ->
                    val update = updates[item.uri]
                    if (update != null && item == update.first) update.second else item
                }
                persist()
            }
        }
    }

    /**
     * On success it records artist, album and duration, clears the retry counters, and saves an
     * embedded picture only when artwork was not read and none is stored. On any error it raises
     * attempts by one, up to 10, and sets the next retry time from
     * LibraryEnrichmentPolicy.retryAfter.
     */
    internal fun readMetadata(item: LibraryItem): LibraryItem {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, Uri.parse(item.uri))
            val embedded = if (!item.artworkRead && item.localArtwork == null) {
                // A failed save gives null, leaving any existing artwork in place.
                runCatching { retriever.embeddedPicture?.let { artwork.save(item.uri, it) } }.getOrNull()
            } else null
            val artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                ?.takeIf { it.isNotBlank() } ?: item.artist
            val album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM) ?: ""
            // The tag is in milliseconds; "215000" becomes 215.0 seconds, and a missing or invalid
            // tag keeps the old duration.
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toDoubleOrNull()?.let { it / 1000.0 } ?: item.duration
            item.copy(
                duration = duration,
                artist = artist,
                album = album,
                metadataRead = true,
                localArtwork = embedded ?: item.localArtwork,
                artworkRead = true,
                metadataVersion = 1,
                metadataAttempts = 0,
                metadataRetryAt = 0L,
            )
        } catch (error: Exception) {
            val attempts = (item.metadataAttempts + 1).coerceAtMost(10)
            item.copy(
                metadataRead = false,
                metadataVersion = 1,
                metadataAttempts = attempts,
                metadataRetryAt = System.currentTimeMillis() + LibraryEnrichmentPolicy.retryAfter(attempts),
            )
        } finally {
            // Always released, and release errors are ignored, so the retriever does not leak on
            // the error path.
            runCatching { retriever.release() }
        }
    }

    /**
     * Clears the read flags and retry timers so the next pass reads tags and artwork again at
     * once; an unknown URI leaves the list unchanged, and persist then writes nothing.
     */
    suspend fun retryMetadata(uri: String) = withContext(Dispatchers.IO) {
        mutex.withLock {
            mutableItems.value = mutableItems.value.map { item ->
                if (item.uri == uri) {
                    item.copy(
                        metadataRead = false,
                        artworkRead = false,
                        artworkRetryAt = 0L,
                        metadataAttempts = 0,
                        metadataRetryAt = 0L,
                    )
                } else item
            }
            persist()
            scheduleMetadata()
        }
    }

    /**
     * Writes through AtomicFile, so a failed write leaves the previous file untouched. The
     * snapshots update only after finishWrite succeeds, so a failed save is attempted again on the
     * next call. Errors are logged and rethrown only when required is true.
     */
    internal fun persist(required: Boolean = false) {
        val current = mutableItems.value
        if (current == lastPersisted && retiredUris == lastRetiredUris) return
        var out: FileOutputStream? = null
        try {
            out = file.startWrite()
            val bytes = JSONObject()
                .put("version", 2)
                .put("items", JSONArray(current.map(LibraryItem::toJson)))
                .put("retiredUris", JSONArray(retiredUris.toList()))
                .toString().toByteArray(Charsets.UTF_8)
            out.write(bytes)
            file.finishWrite(out)
            lastPersisted = current
            lastRetiredUris = retiredUris
        } catch (error: Exception) {
            out?.let(file::failWrite)
            // A falha só é propagada quando a gravação é exigida.
            Log.e("PlayX", "Não foi possível salvar a biblioteca", error)
            if (required) throw error
        }
    }

}
