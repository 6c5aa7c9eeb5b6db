/*
 * Keeps the music library, playback settings, per-track resume positions and the saved queue in
 * two SharedPreferences files, and exposes library, settings and equalizer state as StateFlows.
 * Library, queue and position changes run under the instance lock, update memory, bump a version
 * counter and signal a channel. A single IO coroutine then snapshots whatever changed under the
 * same lock and serializes it outside the lock. Settings bypass this and are written directly in
 * updateSettings. The file also turns library items into Media3 MediaItems and lists a player's
 * windows in playback order.
 */
package br.com.velvidor.audiomp3

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

private fun JSONArray?.strings(): List<String> =
    this?.let { array -> List(array.length()) { array.getString(it) } }.orEmpty()

/**
 * The URI string doubles as the media ID, the same string the repository uses as its key. Artwork
 * prefers the local file over the thumbnail URI, and a blank artist or album gets a placeholder.
 */
internal fun LibraryItem.asMediaItem(): MediaItem =
    MediaItem.Builder()
        .setMediaId(uri)
        .setUri(Uri.parse(uri))
        .setMimeType(format.mime)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(title)
                .setArtist(artist.ifBlank { "Artista desconhecido" })
                .setAlbumTitle(album.ifBlank { "Álbum desconhecido" })
                .setArtworkUri(
                    localArtwork?.let { Uri.fromFile(File(it)) }
                        ?: thumbnail?.let { Uri.parse(it) },
                )
                .build(),
        )
        .build()

/** Window indices in playback order, following the shuffle order when it is enabled. */
internal fun Player.playbackOrder(): List<Int> {
    val timeline = currentTimeline
    if (timeline.isEmpty) return emptyList()
    return buildList {
        val seen = mutableSetOf<Int>()
        // REPEAT_MODE_OFF makes the walk stop after the last window instead of wrapping, and the
        // seen set ends it if an index ever repeats.
        var index = timeline.getFirstWindowIndex(shuffleModeEnabled)
        while (index != C.INDEX_UNSET && seen.add(index)) {
            add(index)
            index = timeline.getNextWindowIndex(
                index,
                Player.REPEAT_MODE_OFF,
                shuffleModeEnabled,
            )
        }
    }
}

/**
 * Every public mutator synchronizes on this instance, as does the writer when it snapshots, so
 * versions, positions and cachedQueue are only touched under that lock.
 */
class MusicRepository(context: Context) {
    /**
     * Declaration order matters: the read functions run during construction and need both
     * preference files already assigned.
     */
    private val preferences = context.getSharedPreferences("music_library_v1", Context.MODE_PRIVATE)
    private val playback = context.getSharedPreferences("music_playback_v1", Context.MODE_PRIVATE)
    private val mutableLibrary = MutableStateFlow(readLibrary())
    val library: StateFlow<MusicLibraryState> = mutableLibrary.asStateFlow()
    private val mutableSettings = MutableStateFlow(readSettings())
    val settings: StateFlow<MusicSettings> = mutableSettings.asStateFlow()
    private val mutableEqualizer = MutableStateFlow(EqualizerState())
    val equalizer: StateFlow<EqualizerState> = mutableEqualizer.asStateFlow()
    /**
     * Mutable URI-to-position map parsed once; unreadable JSON starts it empty.
     */
    private val positions = runCatching { JSONObject(playback.getString("positions", "{}")!!) }.getOrElse { JSONObject() }
    private var cachedQueue = readSavedQueue()
    /**
     * Each send is only a wake-up: the writer reads current versions, so later queued signals may
     * find nothing left to write.
     */
    private val writes = Channel<Unit>(Channel.UNLIMITED)
    private val writeScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var positionsVersion = 0L
    private var queueVersion = 0L
    private var libraryVersion = 0L

    init {
        writeScope.launch {
            var savedPositionsVersion = 0L
            var savedQueueVersion = 0L
            var savedLibraryVersion = 0L
            // The try sits inside the loop, so a failure is logged and the loop keeps running;
            // saved versions are not advanced, so the next signal retries the same data.
            for (ignored in writes) try {
                // Positions are copied into a plain map because the JSONObject keeps changing
                // under the lock; cachedQueue and the library are replaced, never edited, by this
                // class.
                val snapshot = synchronized(this@MusicRepository) {
                    MusicWriteSnapshot(
                        positionsVersion = positionsVersion,
                        queueVersion = queueVersion,
                        libraryVersion = libraryVersion,
                        positions = if (positionsVersion == savedPositionsVersion) null else positions.keys().asSequence().associateWith(positions::optLong),
                        queue = if (queueVersion == savedQueueVersion) null else cachedQueue,
                        library = if (libraryVersion == savedLibraryVersion) null else mutableLibrary.value,
                    )
                }
                val editor = playback.edit()
                snapshot.positions?.let { editor.putString("positions", JSONObject(it).toString()) }
                snapshot.queue?.let { queue ->
                    editor.putString(
                        "queue",
                        JSONObject()
                            .put("uris", JSONArray(queue.uris))
                            .put("current", queue.currentUri)
                            .put("position", queue.position)
                            .put("order", JSONArray(queue.order))
                            .toString(),
                    )
                }
                // The playback editor is applied only when it has edits; the library is written to
                // the other file below.
                if (snapshot.positions != null || snapshot.queue != null) editor.apply()
                snapshot.library?.let(::writeLibrary)
                // Versions come from the snapshot, not re-read, so a change made during the write
                // keeps a newer version that the next signal picks up.
                savedPositionsVersion = snapshot.positionsVersion
                savedQueueVersion = snapshot.queueVersion
                savedLibraryVersion = snapshot.libraryVersion
            } catch (error: Exception) {
                Log.e("PlayX", "Não foi possível salvar as preferências de reprodução", error)
            }
        }
    }

    @Synchronized fun toggleFavorite(uri: String) {
        val state = mutableLibrary.value
        saveLibrary(state.copy(favorites = if (uri in state.favorites) state.favorites - uri else state.favorites + uri))
    }

    /**
     * Trims and cuts the name to 80 characters, then returns null if it is blank or matches an
     * existing name ignoring case; otherwise it stores the playlist with duplicate URIs dropped
     * and returns a new random ID.
     */
    @Synchronized fun createPlaylist(name: String, uris: List<String> = emptyList()): String? {
        val cleanName = name.trim().take(80)
        if (cleanName.isBlank()) return null
        val state = mutableLibrary.value
        if (state.playlists.any { it.name.equals(cleanName, ignoreCase = true) }) return null
        val id = UUID.randomUUID().toString()
        saveLibrary(state.copy(playlists = state.playlists + MusicPlaylist(id, cleanName, uris.distinct())))
        return id
    }

    /**
     * Same name rules, except a playlist may keep its own name in another case; an unknown id
     * still returns true, but the state is unchanged, so nothing is written.
     */
    @Synchronized fun renamePlaylist(id: String, name: String): Boolean {
        val cleanName = name.trim().take(80)
        if (cleanName.isBlank()) return false
        val state = mutableLibrary.value
        if (state.playlists.any { it.id != id && it.name.equals(cleanName, ignoreCase = true) }) return false
        saveLibrary(state.copy(playlists = state.playlists.map { if (it.id == id) it.copy(name = cleanName) else it }))
        return true
    }

    @Synchronized fun deletePlaylist(id: String) {
        val state = mutableLibrary.value
        saveLibrary(state.copy(playlists = state.playlists.filterNot { it.id == id }))
    }

    @Synchronized fun addToPlaylist(id: String, uris: List<String>) = changePlaylist(id) { it.copy(uris = (it.uris + uris).distinct()) }

    @Synchronized fun removeFromPlaylist(id: String, uri: String) = changePlaylist(id) { it.copy(uris = it.uris - uri) }

    /**
     * Removes the item, then inserts it at the target: [a, b, c] from 0 to 2 gives [b, c, a];
     * out-of-range indices change nothing.
     */
    @Synchronized fun moveInPlaylist(id: String, from: Int, to: Int) = changePlaylist(id) { playlist ->
        val uris = playlist.uris.toMutableList()
        if (from in uris.indices && to in uris.indices) uris.add(to, uris.removeAt(from))
        playlist.copy(uris = uris)
    }

    private fun changePlaylist(id: String, transform: (MusicPlaylist) -> MusicPlaylist) {
        val state = mutableLibrary.value
        saveLibrary(state.copy(playlists = state.playlists.map { if (it.id == id) transform(it) else it }))
    }

    /**
     * Only stamps lastPlayed; recordListened raises the count.
     */
    @Synchronized fun recordStarted(uri: String) {
        val state = mutableLibrary.value
        val item = state.history[uri] ?: ListeningRecord()
        saveLibrary(state.copy(history = state.history + (uri to item.copy(lastPlayed = System.currentTimeMillis()))))
    }

    @Synchronized fun recordListened(uri: String) {
        val state = mutableLibrary.value
        val item = state.history[uri] ?: ListeningRecord()
        saveLibrary(state.copy(history = state.history + (uri to item.copy(count = item.count + 1))))
    }

    /**
     * Moves every reference from one URI to another. History merges: counts 5 and 3 give 8, summed
     * as Long and capped at Int.MAX_VALUE, with the later lastPlayed kept. distinct() and toSet()
     * stop a URI that is already present from being duplicated.
     */
    @Synchronized fun replaceFileUri(previous: String, replacement: String) {
        if (previous == replacement) return
        val state = mutableLibrary.value
        val previousHistory = state.history[previous]
        val replacementHistory = state.history[replacement]
        val history = state.history.toMutableMap().apply {
            remove(previous)
            if (previousHistory != null) {
                put(replacement, ListeningRecord(
                    count = (previousHistory.count.toLong() + (replacementHistory?.count ?: 0)).coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                    lastPlayed = maxOf(previousHistory.lastPlayed, replacementHistory?.lastPlayed ?: 0L),
                ))
            }
        }
        val playlists = state.playlists.map { playlist ->
            playlist.copy(uris = playlist.uris.map { if (it == previous) replacement else it }.distinct())
        }
        saveLibrary(state.copy(favorites = state.favorites.map { if (it == previous) replacement else it }.toSet(), playlists = playlists, history = history))
        // An existing position for the replacement wins; the old key goes either way.
        if (positions.has(previous)) {
            if (!positions.has(replacement)) positions.put(replacement, positions.optLong(previous))
            positions.remove(previous)
            positionsVersion += 1
            writes.trySend(Unit)
        }
        val queue = cachedQueue
        saveQueue(
            uris = queue.uris.map { if (it == previous) replacement else it }.distinct(),
            currentUri = if (queue.currentUri == previous) replacement else queue.currentUri,
            position = queue.position,
            order = queue.order.map { if (it == previous) replacement else it }.distinct(),
        )
    }

    /**
     * If the current queue item is removed, current becomes null and the position resets to 0.
     */
    @Synchronized fun forgetFiles(uris: Set<String>) {
        val state = mutableLibrary.value
        saveLibrary(state.copy(
            favorites = state.favorites - uris,
            playlists = state.playlists.map { playlist -> playlist.copy(uris = playlist.uris.filterNot(uris::contains)) },
            history = state.history - uris,
        ))
        uris.forEach(positions::remove)
        positionsVersion += 1
        writes.trySend(Unit)
        val queue = savedQueue()
        saveQueue(
            uris = queue.uris.filterNot(uris::contains),
            currentUri = queue.currentUri?.takeIf { it !in uris },
            position = if (queue.currentUri in uris) 0 else queue.position,
            order = queue.order.filterNot(uris::contains),
        )
    }

    /**
     * Clamping runs after the transform, so callers can't store out-of-range speed, crossfade or
     * gains; unchanged settings skip the write, and changes are applied immediately instead of
     * through the writer.
     */
    @Synchronized fun updateSettings(transform: (MusicSettings) -> MusicSettings) {
        val requested = transform(mutableSettings.value)
        val current = requested.copy(
            speed = requested.speed.coerceIn(.5f, 2f),
            crossfadeSeconds = requested.crossfadeSeconds.coerceIn(0, 12),
            equalizerGains = requested.equalizerGains.map { it.coerceIn(-1500, 1500) },
        )
        if (mutableSettings.value == current) return
        mutableSettings.value = current
        playback.edit().putString("settings", JSONObject()
            .put("resume", current.resume)
            .put("speed", current.speed)
            .put("shuffle", current.shuffle)
            .put("repeat", current.repeat)
            .put("eqEnabled", current.equalizerEnabled)
            .put("eqGains", JSONArray(current.equalizerGains))
            .put("crossfade", current.crossfadeSeconds)
            .put("floatingPlayer", current.floatingPlayer)
            .put("skipSilence", current.skipSilence)
            .put("floatingOnlyPlaying", current.floatingPlayerOnlyPlaying).toString()).apply()
    }

    /**
     * Returns 0 when resume is off or the stored position is within 3,000 of a positive duration,
     * e.g. duration 200,000 with 198,500 stored gives 0 and with 150,000 stored gives 150,000.
     */
    @Synchronized fun position(uri: String, duration: Long): Long {
        if (!settings.value.resume) return 0L
        val stored = positions.optLong(uri, 0L).coerceAtLeast(0L)
        return if (duration <= 0L || stored < duration - 3_000L) stored else 0L
    }

    /**
     * A finished track (complete, or within 3,000 of a positive duration) stores 0 so it restarts;
     * an unchanged value sends no signal.
     */
    @Synchronized fun savePosition(uri: String, position: Long, duration: Long, complete: Boolean = false) {
        val finished = complete || (duration > 0L && position >= duration - 3_000L)
        val stored = if (finished) 0L else position.coerceAtLeast(0L)
        if (positions.has(uri) && positions.optLong(uri) == stored) return
        positions.put(uri, stored)
        positionsVersion += 1
        writes.trySend(Unit)
    }

    /**
     * Equal lists keep the cached instances and others are copied with toList(), so later changes
     * to a caller's list can't alter the cached queue; an unchanged queue is not rewritten.
     */
    @Synchronized fun saveQueue(uris: List<String>, currentUri: String?, position: Long, order: List<String> = uris) {
        val newQueue = SavedMusicQueue(
            uris = if (cachedQueue.uris == uris) cachedQueue.uris else uris.toList(),
            currentUri = currentUri,
            position = position.coerceAtLeast(0L),
            order = if (cachedQueue.order == order) cachedQueue.order else order.toList(),
        )
        if (newQueue == cachedQueue) return
        cachedQueue = newQueue
        queueVersion += 1
        writes.trySend(Unit)
    }

    @Synchronized fun savedQueue(): SavedMusicQueue = cachedQueue

    fun reportEqualizer(state: EqualizerState) {
        mutableEqualizer.value = state
    }

    /**
     * A missing order falls back to the URI list; any parse failure gives an empty queue at
     * position 0.
     */
    private fun readSavedQueue(): SavedMusicQueue = runCatching {
        JSONObject(playback.getString("queue", "{}")!!).let { json ->
            val queue = json.optJSONArray("uris").strings()
            SavedMusicQueue(queue, json.nullableString("current"), json.optLong("position", 0L), json.optJSONArray("order")?.strings() ?: queue)
        }
    }.getOrDefault(SavedMusicQueue(emptyList(), null, 0L))

    /**
     * Missing keys take the same defaults as MusicSettings; a repeat outside 0..2 becomes 0, and
     * unreadable JSON gives MusicSettings().
     */
    private fun readSettings(): MusicSettings = runCatching {
        JSONObject(playback.getString("settings", "{}")!!).let { json ->
            MusicSettings(
                json.optBoolean("resume", true),
                json.optDouble("speed", 1.0).toFloat().coerceIn(.5f, 2f),
                json.optBoolean("shuffle"),
                json.optInt("repeat").takeIf { it in 0..2 } ?: 0,
                json.optBoolean("eqEnabled"),
                json.optJSONArray("eqGains")?.let { array -> List(array.length()) { array.optInt(it).coerceIn(-1500, 1500) } } ?: listOf(0, 0, 0, 0, 0),
                json.optInt("crossfade").coerceIn(0, 12),
                json.optBoolean("floatingPlayer"),
                json.optBoolean("skipSilence"),
                json.optBoolean("floatingOnlyPlaying"),
            )
        }
    }.getOrDefault(MusicSettings())

    /**
     * Playlist id and name use getString, which throws when absent, so one incomplete playlist
     * makes the whole load fall back to MusicLibraryState().
     */
    private fun readLibrary(): MusicLibraryState = runCatching {
        val root = JSONObject(preferences.getString("library", "{}")!!)
        val playlistsJson = root.optJSONArray("playlists") ?: JSONArray()
        val historyJson = root.optJSONObject("history") ?: JSONObject()
        MusicLibraryState(
            favorites = root.optJSONArray("favorites").strings().toSet(),
            playlists = List(playlistsJson.length()) { index ->
                playlistsJson.getJSONObject(index).let { playlist ->
                    MusicPlaylist(playlist.getString("id"), playlist.getString("name"), playlist.optJSONArray("uris").strings().distinct())
                }
            },
            history = historyJson.keys().asSequence().associateWith { key ->
                historyJson.getJSONObject(key).let { ListeningRecord(it.optInt("count"), it.optLong("lastPlayed")) }
            },
        )
    }.getOrDefault(MusicLibraryState())

    /**
     * Only called from synchronized methods; the StateFlow shows the change at once, and the disk
     * write follows on the writer.
     */
    private fun saveLibrary(value: MusicLibraryState) {
        if (mutableLibrary.value == value) return
        mutableLibrary.value = value
        libraryVersion += 1
        writes.trySend(Unit)
    }

    /**
     * Runs on the writer outside the lock, producing the layout that readLibrary parses: history
     * is an object keyed by URI.
     */
    private fun writeLibrary(value: MusicLibraryState) {
        val history = JSONObject().apply {
            value.history.forEach { (uri, record) ->
                put(uri, JSONObject().put("count", record.count).put("lastPlayed", record.lastPlayed))
            }
        }
        preferences.edit()
            .putString("library", JSONObject()
                .put("favorites", JSONArray(value.favorites.toList()))
                .put("playlists", JSONArray(value.playlists.map { playlist ->
                    JSONObject().put("id", playlist.id).put("name", playlist.name).put("uris", JSONArray(playlist.uris))
                }))
                .put("history", history).toString())
            .apply()
    }
}
