/*
 * Runs an ExoPlayer inside a media session service: once the library has loaded it restores the
 * saved queue, keeps the player in step with the settings flow, and saves positions and the queue
 * on most player events. A single player listener sends transitions, discontinuities and setting
 * changes to the saving code and to finishFade, which ends any crossfade. While playback is
 * active, a loop ticks every 33 or 200 ms. Each tick counts listening time, records plays,
 * refreshes the floating window and drives updateCrossfade, which plays the outgoing track on a
 * second player while the main player moves on. The restoring and switching flags stop saving and
 * fade teardown while this class changes the queue itself.
 */
package br.com.velvidor.audiomp3

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.widget.Toast
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ShuffleOrder.DefaultShuffleOrder
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

@SuppressLint("UnsafeOptInUsageError")
class PlaybackService : MediaSessionService() {
    internal val app get() = application as AudioApplication
    internal val music get() = app.music
    private val playbackActive get() = app.playbackActive
    /**
     * The SupervisorJob keeps one failed collector from cancelling the others, and Main.immediate
     * keeps every launched coroutine on the main thread, where the player is built; onDestroy
     * cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal lateinit var player: ExoPlayer
    internal lateinit var equalizer: PlaybackEqualizer
    private var session: MediaSession? = null
    internal lateinit var floatingPlayer: FloatingPlayerWindow
    /**
     * Duration of the current item in milliseconds, or 0 when unknown. It is refreshed on every
     * player event and also from the library duration, which is given in seconds.
     */
    internal var lastDuration = 0L
    /**
     * Per-item play counting state, reset on every media item transition; counted stops a second
     * recordListened call for the same item.
     */
    internal var counted = false
    /**
     * Milliseconds spent actually playing the current item, added up by the tick loop.
     */
    internal var listeningMs = 0L
    /**
     * Set by markStarted once recordStarted has run for an item; a play is only recorded while it
     * still matches the current item.
     */
    internal var trackedUri: String? = null
    /**
     * Second player that keeps the outgoing track audible during a crossfade; it is null whenever
     * no fade is being prepared or running.
     */
    private var tail: ExoPlayer? = null
    /**
     * True only around the seekToNextMediaItem call that starts a fade, so the callbacks it fires
     * do not tear that fade down.
     */
    private var switching = false
    /**
     * True while the saved queue is being loaded; it stops persistPlayback and the shuffle restart
     * from overwriting the saved state halfway through.
     */
    private var restoring = false
    /**
     * Outgoing and incoming item URIs of the running fade, used to recognise the fade's own
     * transition in the listener.
     */
    private var fadeFromUri: String? = null
    private var fadeToUri: String? = null
    /**
     * Elapsed-realtime start of the running fade, with 0 meaning no fade; fadeLength is the ramp
     * length in milliseconds.
     */
    private var fadeStarted = 0L
    private var fadeLength = 0L
    /**
     * Elapsed realtime of the last periodic save, checked by the tick loop against a 30 s
     * interval.
     */
    internal var lastSave = 0L

    /**
     * Builds the equalizer, player, listener and session in that order, then launches five
     * coroutines: queue restore, settings sync, library sync, floating window closing and the
     * playback tick loop.
     */
    override fun onCreate() {
        super.onCreate()
        val settings = music.settings.value
        equalizer = PlaybackEqualizer(settings, app.access.state.value.vipFeaturesAvailable)
        music.reportEqualizer(
            EqualizerState(
                available = true,
                frequencies = equalizer.frequencies,
                message = "",
            ),
        )

        // The renderers factory receives a spectrum sink fed by the app's audio visualization, so
        // only the main player feeds the visualizer.
        player = ExoPlayer.Builder(this, AudioRenderersFactory(this, AudioSpectrumSink(app.audioVisualization)))
            .build()
            .apply {
                // The true flag lets the player handle audio focus; the crossfade tail player
                // passes false.
                setAudioAttributes(audioAttributes(), true)
                setHandleAudioBecomingNoisy(true)
                shuffleModeEnabled = settings.shuffle
                repeatMode = settings.repeat
                setPlaybackSpeed(settings.speed)
            }

        player.addListener(object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) {
                // Duration is negative while unknown, so it is stored as 0, which updateCrossfade
                // treats as having no fade.
                lastDuration = player.duration.coerceAtLeast(0)
                updateFloatingPlayer()
            }

            override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
                // Any transition other than the one a fade itself triggers, and not landing on the
                // fade target, drops the fade.
                if (!switching && item?.mediaId != fadeToUri) finishFade()
                // A new playlist restarts shuffle from the current item. Restore is skipped
                // because it applies its own saved order afterwards.
                if (!restoring && reason == Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) startShuffleAtCurrent()
                trackedUri = null
                listeningMs = 0
                counted = false
                // If the new item is already playing it is marked started here; otherwise
                // onIsPlayingChanged does it when playback begins.
                if (player.isPlaying) markStarted()
                if (!restoring) persistPlayback()
            }

            override fun onPositionDiscontinuity(
                old: Player.PositionInfo,
                new: Player.PositionInfo,
                reason: Int,
            ) {
                // True when this jump is from the fade source to the fade target while a fade is
                // running.
                val fading = fadeStarted > 0L &&
                    old.mediaItem?.mediaId == fadeFromUri &&
                    new.mediaItem?.mediaId == fadeToUri
                // Saves where the left item stopped. The flag is true for automatic transitions,
                // the fade's own switch and the jump during a fade, the same flag persistPlayback
                // sets when playback has ended.
                old.mediaItem?.mediaId?.let { uri ->
                    music.savePosition(
                        uri,
                        old.positionMs,
                        lastDuration,
                        reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION ||
                            switching ||
                            fading,
                    )
                }
                // A seek adjustment only corrects where the fade's target starts.
                if (!switching && !fading && reason != Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT) finishFade()
                if (!restoring) persistPlayback()
            }

            override fun onIsPlayingChanged(playing: Boolean) {
                // Publishes the playing state app-wide; the tick loop and floating window
                // coroutines collect it.
                playbackActive.value = playing
                if (playing) markStarted()
                if (!restoring) persistPlayback()
            }

            override fun onPlayWhenReadyChanged(playing: Boolean, reason: Int) {
                // Pausing in any way ends the fade at once and restores full volume.
                if (!playing) finishFade()
            }

            override fun onPlaybackSuppressionReasonChanged(reason: Int) {
                // A suppression such as a transient focus loss also ends the fade.
                if (reason != Player.PLAYBACK_SUPPRESSION_REASON_NONE) finishFade()
            }

            override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                // Playlist edits outside the fade's own switch end the fade, since the next item
                // may have changed.
                if (!switching && reason == Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED) finishFade()
                if (!restoring) persistPlayback()
            }

            override fun onShuffleModeEnabledChanged(enabled: Boolean) {
                // Writes player changes made by other controllers back into settings. The equality
                // check, and the settings collector comparing before it sets anything, keep the
                // two from feeding each other.
                if (music.settings.value.shuffle != enabled) music.updateSettings { it.copy(shuffle = enabled) }
                finishFade()
                if (enabled && !restoring) startShuffleAtCurrent()
            }

            override fun onRepeatModeChanged(repeat: Int) {
                if (music.settings.value.repeat != repeat) music.updateSettings { it.copy(repeat = repeat) }
                finishFade()
            }

            override fun onPlaybackParametersChanged(parameters: PlaybackParameters) {
                // Only speed is written back; the settings collector always sets pitch equal to
                // speed.
                if (music.settings.value.speed != parameters.speed) music.updateSettings { it.copy(speed = parameters.speed) }
                finishFade()
            }

            override fun onPlayerError(error: PlaybackException) {
                finishFade()
            }
        })

        // Session activity opening the main screen with the player shown; FLAG_UPDATE_CURRENT
        // replaces the extras of an existing intent with request code 10.
        val openApp = PendingIntent.getActivity(
            this,
            10,
            Intent(this, MainActivity::class.java).putExtra("openPlayer", true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        session = MediaSession.Builder(this, player)
            .setSessionActivity(openApp)
            .setCallback(object : MediaSession.Callback {
                override fun onConnect(
                    session: MediaSession,
                    controller: MediaSession.ControllerInfo,
                ): MediaSession.ConnectionResult {
                    // Starts from the default commands; the three custom commands are offered only
                    // to controllers from this app's own package.
                    val commands = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS
                        .buildUpon()
                    if (controller.packageName == packageName) {
                        commands.add(SessionCommand(PLAY_NEXT, Bundle.EMPTY))
                        commands.add(SessionCommand(MOVE_QUEUE, Bundle.EMPTY))
                        commands.add(SessionCommand(RESTORE_QUEUE, Bundle.EMPTY))
                    }
                    return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                        .setAvailableSessionCommands(commands.build())
                        .build()
                }

                override fun onCustomCommand(
                    session: MediaSession,
                    controller: MediaSession.ControllerInfo,
                    customCommand: SessionCommand,
                    args: Bundle,
                ): ListenableFuture<SessionResult> =
                    if (controller.packageName != packageName) {
                        // Other packages get ERROR_NOT_SUPPORTED even if they send a known action.
                        Futures.immediateFuture(SessionResult(SessionError.ERROR_NOT_SUPPORTED))
                    } else when (customCommand.customAction) {
                        PLAY_NEXT -> {
                            // A missing "uris" list becomes empty, so nothing is queued, though a
                            // fade still ends and the queue is saved.
                            enqueueNext(args.getStringArrayList("uris").orEmpty())
                            Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
                        }
                        MOVE_QUEUE -> {
                            // Null or unknown URIs make moveQueue return without changes.
                            moveQueue(
                                args.getString("from"),
                                args.getString("to"),
                            )
                            Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
                        }
                        // ERROR_BAD_VALUE only when the "uri" argument is missing or is not an
                        // available library item.
                        RESTORE_QUEUE -> if (restoreQueueItem(args)) {
                            Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
                        } else Futures.immediateFuture(SessionResult(SessionError.ERROR_BAD_VALUE))
                        else -> Futures.immediateFuture(SessionResult(SessionError.ERROR_NOT_SUPPORTED))
                    }
            })
            .build()

        // Waits for the library to load before restoring the saved queue.
        scope.launch {
            app.library.loaded.first { it }
            val saved = music.savedQueue()
            // If a controller already put items in the player while the library loaded, the saved
            // queue is not applied.
            if (player.mediaItemCount != 0) return@launch
            val library = app.library.items.value
            val byUri = library.associateBy { it.uri }
            // Saved URIs missing from the library or unavailable are dropped, and the saved order
            // of the rest is kept.
            val items = saved.uris.mapNotNull { byUri[it]?.takeIf(LibraryItem::available) }
            if (items.isEmpty()) return@launch
            restoring = true
            // A saved current URI that is no longer present gives -1, which becomes 0, so playback
            // resumes at the first restored item.
            val start = items.indexOfFirst { it.uri == saved.currentUri }.coerceAtLeast(0)
            val startTrack = items[start]
            player.setMediaItems(
                items.map(LibraryItem::asMediaItem),
                start,
                music.position(startTrack.uri, (startTrack.duration * 1000).toLong()),
            )
            val indexes = items.mapIndexed { index, item -> item.uri to index }.toMap()
            // With restored items [a, b, c] and saved order [c, a, x, a], the indexes are [2, 0,
            // 0], then distinct gives [2, 0]; x is dropped and b is appended below, giving [2, 0,
            // 1].
            val order = saved.order.mapNotNull(indexes::get).distinct().toMutableList()
            val known = order.toHashSet()
            // Items missing from the saved order keep their queue position at the end
            order.addAll(items.indices.filterNot { it in known })
            // The shuffle order is set even with shuffle off, so turning shuffle on keeps the
            // saved order.
            player.setShuffleOrder(
                DefaultShuffleOrder(
                    order.toIntArray(),
                    SystemClock.elapsedRealtime(),
                ),
            )
            player.prepare()
            // restoring is cleared only after prepare; the following call then saves the restored
            // state once.
            restoring = false
            persistPlayback()
        }

        scope.launch {
            // Each emission compares every setting with the player first, so a value the player
            // already has is not set again.
            music.settings.combine(
                app.access.state
                    .map { it.vipFeaturesAvailable }
                    .distinctUntilChanged(),
            ) { settings, vipUnlocked ->
                settings to vipUnlocked
            }.collect { (settings, vipUnlocked) ->
                if (settings.skipSilence != player.skipSilenceEnabled) {
                    player.skipSilenceEnabled = settings.skipSilence
                }
                if (settings.speed != player.playbackParameters.speed || settings.speed != player.playbackParameters.pitch) {
                    // Pitch always follows speed, so speed 1.5 also raises the pitch by the same
                    // factor.
                    player.playbackParameters = PlaybackParameters(settings.speed, settings.speed)
                }
                if (settings.shuffle != player.shuffleModeEnabled) {
                    player.shuffleModeEnabled = settings.shuffle
                }
                if (settings.repeat != player.repeatMode) player.repeatMode = settings.repeat
                // The equalizer gets settings passed through equalizedSettings with the current
                // VIP flag.
                equalizer.update(equalizedSettings(settings, vipUnlocked))
            }
        }
        scope.launch {
            app.library.items.collect { items ->
                // Relinked files take their new URI in the player.
                PlaylistSyncCollector(this@PlaybackService).emit(items)
                // With nothing loaded in the player, only the sync above runs.
                val currentUri = player.currentMediaItem?.mediaId ?: return@collect
                // If the current item has left the library, only the fade is dropped; playback
                // continues.
                val current = items.firstOrNull { it.uri == currentUri } ?: run {
                    finishFade()
                    return@collect
                }
                if (!current.available) {
                    player.pause()
                    Toast.makeText(this@PlaybackService, "Musica indisponivel", Toast.LENGTH_SHORT).show()
                } else if (current.duration != lastDuration / 1000.0) {
                    lastDuration = (current.duration * 1000).toLong()
                    updateFloatingPlayer()
                }
            }
        }
        // Created after the listener is registered, which is why updateFloatingPlayer checks
        // isInitialized.
        floatingPlayer = FloatingPlayerWindow(this, player)
        scope.launch {
            // For example, paused with the app hidden gives true, while the app in view always
            // gives false and closes the window.
            combine(
                app.playerAppVisible,
                music.settings,
                app.access.state,
                playbackActive,
            ) { appVisible, settings, access, playing ->
                val floatingEnabled = settings.floatingPlayer &&
                    (!settings.floatingPlayerOnlyPlaying || playing)
                // A false value closes the window, also when the app comes back while paused; the
                // in-app visualizer keeps its own activity. A true value just waits until the next
                // value arrives.
                (!playing && !appVisible) || (!appVisible && floatingEnabled && Settings.canDrawOverlays(this@PlaybackService))
            }.distinctUntilChanged().collectLatest { active ->
                if (!active) {
                    floatingPlayer.close()
                } else {
                    awaitCancellation()
                }
            }
        }
        scope.launch {
            // collectLatest cancels the previous loop on every change of the playing state, which
            // also runs its finally block.
            playbackActive.collectLatest { active ->
                if (!active) {
                    floatingPlayer.close()
                    app.audioVisualization.setActive(false)
                    app.resetAudioVisualization()
                    // Keeps this branch suspended until the state changes, so the tick loop below
                    // only runs for true.
                    while (true) delay(1_000)
                }
                // The equalizer state is reported again on every start of playback.
                music.reportEqualizer(EqualizerState(true, equalizer.frequencies, message = ""))
                try {
                    var lastPosition = SystemClock.elapsedRealtime()
                    while (true) {
                        // About 30 ticks a second while the visualizer is active, otherwise 5.
                        delay(if (app.audioVisualization.active) 33 else 200)
                        val now = SystemClock.elapsedRealtime()
                        // Only time spent actually playing counts toward the half length (1 to
                        // 30 s) needed to record a play, so short tracks count too.
                        if (player.isPlaying) listeningMs += now - lastPosition
                        lastPosition = now
                        updateFloatingPlayer()
                        // A 240000 ms track needs 30000 ms, a 1500 ms track needs 1000 ms (750
                        // raised to the minimum), and an unknown duration needs 30000 ms.
                        if (
                            listeningMs >= (if (player.duration > 0) (player.duration / 2).coerceIn(1_000L, 30_000L) else 30_000L) &&
                            !counted &&
                            trackedUri == player.currentMediaItem?.mediaId
                        ) {
                            counted = true
                            // trackedUri matching the current item ensures recordStarted ran for
                            // it before a listen is recorded.
                            player.currentMediaItem?.mediaId?.let(music::recordListened)
                        }
                        updateCrossfade(now)
                        // Saves the position at least every 30 s of active playback, besides the
                        // saves driven by events.
                        if (now - lastSave >= 30_000) {
                            lastSave = now
                            persistPlayback()
                        }
                    }
                } finally {
                    // Runs whether playback stopped or the scope was cancelled in onDestroy.
                    app.audioVisualization.setActive(false)
                }
            }
        }
        app.playbackServiceActive.value = true
    }

    private fun audioAttributes(): AudioAttributes =
        AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build()

    private fun updateFloatingPlayer() {
        if (::floatingPlayer.isInitialized) floatingPlayer.update()
    }

    /**
     * Puts the current index first and keeps the rest in the existing playback order; for example,
     * order [3, 0, 2, 1] with current 2 becomes [2, 3, 0, 1].
     */
    private fun startShuffleAtCurrent() {
        val current = player.currentMediaItemIndex
        // Does nothing with shuffle off, an empty queue or a current index outside the queue.
        if (!player.shuffleModeEnabled || current < 0 || current >= player.mediaItemCount) return
        val remaining = buildList {
            add(current)
            addAll(player.playbackOrder().filterNot { it == current })
        }
        player.setShuffleOrder(DefaultShuffleOrder(remaining.toIntArray(), SystemClock.elapsedRealtime()))
    }

    private fun moveQueue(fromUri: String?, toUri: String?) {
        // Each URI resolves to the first queue item with that mediaId; if either one is absent,
        // nothing moves.
        val from = (0 until player.mediaItemCount).firstOrNull {
            player.getMediaItemAt(it).mediaId == fromUri
        } ?: return
        val to = (0 until player.mediaItemCount).firstOrNull {
            player.getMediaItemAt(it).mediaId == toUri
        } ?: return
        finishFade()
        // In shuffle mode only the play order changes. With order [0, 1, 2, 3], moving 3 to 1
        // gives [0, 3, 1, 2], and moving 0 to 2 gives [1, 2, 0, 3], the same result moveMediaItem
        // gives without shuffle.
        if (player.shuffleModeEnabled) {
            val order = player.playbackOrder().toMutableList()
            val toOrder = order.indexOf(to)
            order.remove(from)
            order.add(toOrder, from)
            player.setShuffleOrder(DefaultShuffleOrder(order.toIntArray(), SystemClock.elapsedRealtime()))
        } else {
            player.moveMediaItem(from, to)
        }
        persistPlayback()
    }

    /**
     * Puts a removed track back into the queue. It returns false only for a missing URI or a track
     * that is not an available library item; an item already queued, or a null plan, still counts
     * as success.
     */
    private fun restoreQueueItem(args: Bundle): Boolean {
        val uri = args.getString("uri") ?: return false
        val track = app.library.items.value.firstOrNull { it.uri == uri && it.available }
            ?: return false
        var existingIndex = -1
        repeat(player.mediaItemCount) { index ->
            if (player.getMediaItemAt(index).mediaId == uri) {
                existingIndex = index
                return@repeat
            }
        }
        if (existingIndex >= 0) return true
        finishFade()
        // The queue as URIs in play order, which is what planQueueRestore works on.
        val currentOrder = player.playbackOrder().map { player.getMediaItemAt(it).mediaId }
        val removal = QueueRemoval(
            uri = uri,
            previousUri = args.getString("previous"),
            nextUri = args.getString("next"),
            wasCurrent = args.getBoolean("wasCurrent"),
            position = args.getLong("position"),
            wasPlaying = args.getBoolean("wasPlaying"),
            expectedCurrent = args.getString("expectedCurrent"),
        )
        val plan = planQueueRestore(
            currentOrder = currentOrder,
            currentUri = player.currentMediaItem?.mediaId,
            removal = removal,
        ) ?: return true
        // plan.insertion indexes currentOrder; its URI is mapped back to a queue index, and an
        // out-of-range insertion appends the item at the end.
        val insertAt = currentOrder.getOrNull(plan.insertion)?.let { anchorUri ->
            (0 until player.mediaItemCount).firstOrNull {
                player.getMediaItemAt(it).mediaId == anchorUri
            }
        } ?: player.mediaItemCount
        player.addMediaItem(
            insertAt,
            track.asMediaItem(),
        )
        if (player.shuffleModeEnabled) {
            // The shuffle order is rebuilt by mapping plan.order URIs to their new queue indexes;
            // URIs not in the queue are dropped.
            val indices = (0 until player.mediaItemCount).associateBy {
                player.getMediaItemAt(it).mediaId
            }
            player.setShuffleOrder(
                DefaultShuffleOrder(
                    plan.order.mapNotNull(indices::get).toIntArray(),
                    SystemClock.elapsedRealtime(),
                ),
            )
        }
        if (plan.restorePlayback) {
            // Negative positions become 0, and positions past the track end are capped when the
            // track duration is known.
            val position = removal.position.coerceAtLeast(0)
            player.seekTo(
                insertAt,
                if (track.duration > 0) position.coerceAtMost((track.duration * 1000).toLong()) else position,
            )
            player.prepare()
            player.playWhenReady = removal.wasPlaying
        }
        persistPlayback()
        return true
    }

    /**
     * Moves or inserts the given tracks directly after the current item, keeping their given
     * order, and moves any already queued rather than duplicating them.
     */
    private fun enqueueNext(uris: List<String>) {
        finishFade()
        val library = app.library.items.value.associateBy { it.uri }
        // Duplicate URIs and tracks that are missing or unavailable are dropped.
        val items = uris.distinct().mapNotNull { library[it]?.takeIf(LibraryItem::available) }
        val activeUri = player.currentMediaItem?.mediaId
        val queued = items.filterNot { it.uri == activeUri }
        // Working in reverse and always placing at current + 1 keeps the order: [a, b] puts b
        // after the current item, then a before b.
        queued.asReversed().forEach { track ->
            val existing = (0 until player.mediaItemCount).firstOrNull {
                player.getMediaItemAt(it).mediaId == track.uri
            }
            if (existing != null) {
                val currentIndex = player.currentMediaItemIndex
                // Moving an item from before the current one shifts the current index down. With
                // existing 1 and current 4 the target is 4, directly after the current item, which
                // is now at 3.
                val adjustedCurrent = if (existing < currentIndex) currentIndex - 1 else currentIndex
                player.moveMediaItem(
                    existing,
                    (adjustedCurrent + 1).coerceIn(0, player.mediaItemCount - 1),
                )
            } else {
                // Clamped to the queue size, so an insertion never goes past the end.
                val nextIndex = (player.currentMediaItemIndex + 1)
                    .coerceIn(0, player.mediaItemCount)
                player.addMediaItem(
                    nextIndex,
                    track.asMediaItem(),
                )
            }
        }
        if (player.shuffleModeEnabled && queued.isNotEmpty()) {
            val order = player.playbackOrder().toMutableList()
            val currentIndex = player.currentMediaItemIndex
            val queuedUris = queued.map { it.uri }.toSet()
            // After insertion, the queued items' indexes are in queue order, which matches the
            // requested order.
            val queuedIndexes = (0 until player.mediaItemCount).filter {
                player.getMediaItemAt(it).mediaId in queuedUris
            }
            order.removeAll(queuedIndexes.toSet())
            // If the current index is missing from the order, indexOf gives -1, so the queued
            // items go first.
            val position = (order.indexOf(currentIndex) + 1).coerceIn(0, order.size)
            order.addAll(position, queuedIndexes)
            player.setShuffleOrder(DefaultShuffleOrder(order.toIntArray(), SystemClock.elapsedRealtime()))
        }
        persistPlayback()
    }

    /**
     * Records a start only once per item; pausing and resuming do nothing until a transition
     * clears trackedUri.
     */
    internal fun markStarted() {
        val uri = player.currentMediaItem?.mediaId ?: return
        if (trackedUri == uri) return
        trackedUri = uri
        music.recordStarted(uri)
    }

    /**
     * Saves the current item's position and the whole queue; it does nothing while a restore is
     * running.
     */
    internal fun persistPlayback() {
        if (restoring) return
        val uri = player.currentMediaItem?.mediaId
        if (uri != null) {
            music.savePosition(
                uri,
                player.currentPosition,
                player.duration,
                player.playbackState == Player.STATE_ENDED,
            )
        }
        val timeline = player.currentTimeline
        val shuffle = player.shuffleModeEnabled
        // The URI lists are rebuilt only when the timeline object or the shuffle flag changes, so
        // the frequent saves reuse the cached lists.
        if (persistedTimeline !== timeline || persistedShuffle != shuffle) {
            persistedUris = (0 until player.mediaItemCount)
                .map { player.getMediaItemAt(it).mediaId }
            persistedOrder = player.playbackOrder().map { player.getMediaItemAt(it).mediaId }
            persistedTimeline = timeline
            persistedShuffle = shuffle
        }
        music.saveQueue(persistedUris, uri, player.currentPosition, persistedOrder)
    }

    /**
     * Caches for persistPlayback; the Timeline is compared by identity.
     */
    private var persistedTimeline: Timeline? = null
    private var persistedShuffle: Boolean? = null
    private var persistedUris: List<String> = emptyList()
    private var persistedOrder: List<String> = emptyList()

    /**
     * Called on every tick. With a fade running it only ramps the volumes; otherwise it decides
     * whether to prepare the tail player and when to hand over to the next item.
     */
    internal fun updateCrossfade(now: Long) {
        val seconds = music.settings.value.crossfadeSeconds
        // A setting of 0 turns crossfade off and drops any tail that is already prepared.
        if (seconds == 0) {
            if (tail != null) finishFade()
            return
        }
        if (fadeStarted > 0L) {
            val active = tail
            if (active == null) {
                finishFade()
                return
            }
            if (player.playWhenReady && player.playbackSuppressionReason == Player.PLAYBACK_SUPPRESSION_REASON_NONE) {
                if (active.playbackState == Player.STATE_ENDED || active.playerError != null) {
                    finishFade()
                    return
                }
                if (player.playbackState == Player.STATE_READY) {
                    // The ramp follows the new item's position. With fadeLength 5000 and position
                    // 2500, progress is 0.5, so both volumes are about 0.707. At 5000 the main
                    // player is at 1, the tail is at 0 and the fade ends.
                    val progress = (player.currentPosition.toFloat() / fadeLength.coerceAtLeast(1))
                        .coerceIn(0f, 1f)
                    val angle = progress * Math.PI / 2
                    player.volume = sin(angle).toFloat()
                    active.volume = cos(angle).toFloat()
                    if (progress >= 1f) finishFade()
                }
            } else {
                // Pausing or suppression during a fade ends it rather than freezing the volumes.
                finishFade()
            }
            return
        }
        val current = player.currentMediaItem ?: return
        val nextIndex = player.nextMediaItemIndex
        val library = app.library.items.value
        val currentTrack = library.firstOrNull { it.uri == current.mediaId }
        // Crossfade applies only from an MP3 to a different, available MP3 next item.
        val compatible = currentTrack?.format == MediaFormat.MP3 &&
            nextIndex != C.INDEX_UNSET &&
            nextIndex != player.currentMediaItemIndex &&
            library.firstOrNull { it.uri == player.getMediaItemAt(nextIndex).mediaId }?.available == true &&
            library.firstOrNull { it.uri == player.getMediaItemAt(nextIndex).mediaId }?.format == MediaFormat.MP3
        if (seconds == 0 || !compatible || player.repeatMode == Player.REPEAT_MODE_ONE || !player.isPlaying || player.duration <= 0) {
            if (tail != null) finishFade()
            return
        }
        val nextTrack = library.firstOrNull { it.uri == player.getMediaItemAt(nextIndex).mediaId }
        val durationMs = nextTrack?.let { (it.duration * 1000).toLong() } ?: 0L
        // With an 8 s setting, a 180 s current track and a 12 s next track, the fade is min(8000,
        // 60000, 4000) = 4000 ms; an unknown next duration leaves that limit out.
        val effectiveFade = minOf(
            seconds * 1000L,
            minOf(player.duration / 3, if (durationMs > 0) durationMs / 3 else Long.MAX_VALUE),
        )
        val remaining = player.duration - player.currentPosition
        // The tail is built once the remaining time is within the fade plus FADE_PREPARE_MS, which
        // is 1 to 6000 ms for a 4000 ms fade.
        if (
            tail == null &&
            remaining in 1..effectiveFade + FADE_PREPARE_MS
        ) {
            runCatching {
                // The tail has no visualization sink and does not handle audio focus; it starts
                // muted on the outgoing item at the main player's position.
                tail = ExoPlayer.Builder(this, AudioRenderersFactory(this, null))
                    .build()
                    .apply {
                        setAudioAttributes(audioAttributes(), false)
                        setHandleAudioBecomingNoisy(true)
                        setPlaybackSpeed(player.playbackParameters.speed)
                        volume = 0f
                        setMediaItem(current, player.currentPosition)
                        prepare()
                    }
            }.onFailure { finishFade() }
        }
        val active = tail ?: return
        if (active.playerError != null) {
            finishFade()
            return
        }
        // Once ready, the muted tail is synced to the main position and started within the last
        // fade length plus 1 s.
        if (
            active.playbackState == Player.STATE_READY &&
            !active.playWhenReady &&
            remaining in 1..effectiveFade + 1_000L
        ) {
            active.seekTo(player.currentPosition)
            active.play()
        }
        // Handover happens only when the tail is playing within 100 ms of the main player and at
        // least 150 ms remain. The tail goes to full volume, the main player is muted and skips to
        // the next item, and the ramp starts on the next tick.
        if (
            remaining in FADE_START_GRACE_MS..effectiveFade &&
            active.isPlaying &&
            abs(active.currentPosition - player.currentPosition) < 100
        ) {
            active.volume = 1f
            // The ramp lasts as long as the old track had left, so both end together.
            fadeLength = remaining.coerceAtLeast(1)
            fadeStarted = now
            fadeFromUri = current.mediaId
            fadeToUri = player.getMediaItemAt(nextIndex).mediaId
            player.volume = 0f
            switching = true
            try {
                player.seekToNextMediaItem()
            } finally {
                // Cleared in finally, so the listener guard never stays on if the seek throws.
                switching = false
            }
        }
    }

    /**
     * Releases the tail, clears all fade state and puts the main volume back to 1. Calling it with
     * no fade running only resets the volume; the check covers the lateinit player.
     */
    private fun finishFade() {
        tail?.release()
        tail = null
        fadeStarted = 0L
        fadeFromUri = null
        fadeToUri = null
        if (::player.isInitialized) player.volume = 1f
    }

    /**
     * Only this app's package or trusted controllers get the session; null refuses any other.
     */
    override fun onGetSession(controller: MediaSession.ControllerInfo) =
        if (controller.packageName == packageName || controller.isTrusted) session else null

    /**
     * Saves the state before the task is removed.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        persistPlayback()
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Flags clear and state is saved while the player still exists; cancelling the scope stops the
     * tick loop before the tail and main player are released.
     */
    override fun onDestroy() {
        playbackActive.value = false
        app.playbackServiceActive.value = false
        persistPlayback()
        scope.cancel()
        finishFade()
        floatingPlayer.release()
        music.reportEqualizer(EqualizerState())
        session?.release()
        session = null
        player.release()
        app.audioVisualization.setActive(false)
        super.onDestroy()
    }

    companion object {
        const val PLAY_NEXT = "playx.music.PLAY_NEXT"
        const val MOVE_QUEUE = "playx.music.MOVE_QUEUE"
        const val RESTORE_QUEUE = "playx.music.RESTORE_QUEUE"
        /**
         * Head start for preparing the tail before the fade window opens.
         */
        private const val FADE_PREPARE_MS = 2_000L
        /**
         * No handover starts with less than this many milliseconds left in the current track.
         */
        private const val FADE_START_GRACE_MS = 150L
    }
}
