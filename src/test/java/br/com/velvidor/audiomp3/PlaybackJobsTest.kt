/*
 * Tests playback end to end. A rule chain first makes a temporary folder. The device resource then
 * registers a fake MP3 decoder, writes three 60 s tones with ffmpeg and adds them to the library,
 * and creates PlaybackService with its binder registered for bindService; only after that does
 * MainActivity start. Each test acts through Compose nodes or PlaybackViewModel, then waits with
 * until or playUntil for the service's player to reach the expected state. RealTimeAudioTrack
 * makes the audio play head follow the clock, so positions and crossfade volumes change as time
 * passes; the qualifier gives a tall 400×1400 dp screen.
 */
package br.com.velvidor.audiomp3

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.media.AudioTrack
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.media3.common.Player
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaSessionService
import androidx.media3.ui.PlayerView
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * Playback through MainActivity and the PlaybackService. Robolectric is the system here: it creates
 * the service and hands its binder to the app's MediaController, and its MediaCodec shadow stands
 * for the device's MP3 decoder (it consumes the frames and outputs no sound).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RealTimeAudioTrack::class], qualifiers = "w400dp-h1400dp")
class PlaybackJobsTest {
    /**
     * As the outer rule, the folder exists before the device resource runs and is removed after
     * everything else.
     */
    private val folder = TemporaryFolder()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The library items for faixa1 to faixa3, in that order.
     */
    private lateinit var tracks: List<LibraryItem>
    private lateinit var serviceController: ServiceController<PlaybackService>

    /** Library and service exist before MainActivity opens, as after a download. */
    private val device = object : ExternalResource() {
        override fun before() {
            // The codec is registered under the audio/mpeg MIME type, so an MP3 decoder lookup
            // finds it.
            val format = android.media.MediaFormat().apply { setString(android.media.MediaFormat.KEY_MIME, "audio/mpeg") }
            ShadowMediaCodecList.addCodec(
                MediaCodecInfoBuilder.newBuilder().setName("test.audio.mpeg").setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build(),
                ).build(),
            )
            // Input and output buffers of 100 000 bytes each; the lambda stands in for decoding
            // one buffer.
            ShadowMediaCodec.addDecoder("test.audio.mpeg", ShadowMediaCodec.CodecConfig(100_000, 100_000) { input, output ->
                // One MP3 frame at 22 050 Hz mono is 576 samples: that much silence comes out.
                if (input.hasRemaining()) output.put(ByteArray(1_152))
                // Marks the whole input as consumed, so the codec moves on to the next buffer.
                input.position(input.limit())
            })
            val app = RuntimeEnvironment.getApplication() as AudioApplication
            // Tracks are added only after the library has finished loading.
            playUntil { app.library.loaded.value }
            tracks = (1..3).map { n ->
                val file = File(folder.root, "faixa$n.mp3")
                // Tones at 220, 440 and 660 Hz, encoded mono at 22 050 Hz and 32 kbit/s; at that
                // rate an MP3 frame is 576 samples, which is what the fake decoder outputs per
                // frame; inheritIO puts ffmpeg's errors in the test output.
                val ffmpeg = ProcessBuilder(
                    "ffmpeg", "-hide_banner", "-loglevel", "error", "-y", "-f", "lavfi",
                    "-i", "sine=frequency=${220 * n}:duration=60", "-ac", "1", "-ar", "22050", "-b:a", "32k", file.path,
                ).inheritIO().start()
                check(ffmpeg.waitFor() == 0)
                // A 60.0 s video entry with the default MediaOptions, so the item is stored as
                // audio.
                val download = DownloadItem(video = Video("v$n", "Faixa $n", "Canal", 60.0, null), options = MediaOptions())
                runBlocking { app.library.add(download, Uri.fromFile(file), file.name) }
                // The new item is looked up by the file's URI string, which later serves as the
                // media id in the player.
                app.library.items.value.first { it.uri == Uri.fromFile(file).toString() }
            }
            // The service and its binder exist before the compose rule launches MainActivity.
            startService()
        }

        // A MediaSession id stays taken until its service is destroyed.
        override fun after() {
            // runCatching keeps a failing destroy, for example of a service the test already
            // stopped, from replacing the test's own result.
            runCatching { serviceController.destroy() }
        }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(folder).around(device).around(compose)

    private val app get() = compose.activity.application as AudioApplication
    private val playback get() = ViewModelProvider(compose.activity)[PlaybackViewModel::class.java]
    private val service get() = serviceController.get()
    private val player get() = service.player

    private fun startService() {
        // create() runs only onCreate; the service is reached by binding, not by a start command.
        serviceController = Robolectric.buildService(PlaybackService::class.java).create()
        // Binding with the MediaSessionService action returns the binder a MediaController
        // connects to.
        val binder = service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        val app = RuntimeEnvironment.getApplication()
        // From now on, bindService for this component receives this binder; calling it again after
        // a destroy points the app at the new service.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
    }

    private fun until(condition: () -> Boolean) {
        // The player moves forward through playUntil's looper steps, then waitForIdle lets Compose
        // catch up.
        playUntil(condition = condition)
        compose.waitForIdle()
    }

    /**
     * Plays the first track with the player minimized: the full player's visualizer animates while
     * playing, so Compose is never idle there; the tests open it paused.
     */
    private fun playFirst() {
        compose.runOnUiThread {
            playback.play(tracks[0], tracks)
            playback.expand(false)
        }
        // A count of 3 shows the whole list was queued, not just the first track.
        until { player.isPlaying && player.mediaItemCount == 3 }
    }

    private fun pauseAndOpenPlayer() {
        compose.onNodeWithTag("miniPlayerToggle").performClick()
        // Both the player and the view model must report the pause before the full player opens,
        // or its visualizer would keep animating.
        until { !player.playWhenReady && !playback.state.value.playing }
        compose.onNodeWithTag("miniPlayer").performClick()
        compose.onNodeWithTag("playerControls").assertExists()
    }

    @Test
    fun playingFromTheLibraryRunsTheServiceAndARestartRestoresQueueAndPosition() {
        compose.runOnUiThread {
            // Starts from the second track so the current item differs from the first entry of the
            // queue.
            playback.play(tracks[1], tracks)
            playback.expand(false)
        }
        until { player.isPlaying && playback.state.value.playing }
        // Media ids are the library URIs, so this compares the queue order with the library order.
        assertEquals(tracks.map { it.uri }, List(player.mediaItemCount) { player.getMediaItemAt(it).mediaId })
        assertEquals(tracks[1].uri, player.currentMediaItem?.mediaId)
        compose.onNodeWithTag("miniPlayer").assert(hasText("Faixa 2", substring = true))
        // Three seconds of play make sure the saved position is clearly past the start.
        until { player.currentPosition >= 3_000 }
        // The service goes away (process end); what it saved brings the queue back at the next start.
        compose.runOnUiThread { serviceController.destroy() }
        // A new MusicRepository reads storage on each try, so this proves the destroyed service
        // wrote the queue and its position.
        until { MusicRepository(app).savedQueue().let { it.currentUri == tracks[1].uri && it.position >= 3_000 } }
        val saved = MusicRepository(app).savedQueue()
        compose.runOnUiThread { startService() }
        // Leaving STATE_IDLE shows the restored queue was prepared in the new service's player.
        until { player.mediaItemCount == 3 && player.playbackState != Player.STATE_IDLE }
        assertEquals(tracks[1].uri, player.currentMediaItem?.mediaId)
        // The restored position may differ from the saved one by up to 500 ms either way.
        assertTrue(player.currentPosition in saved.position - 500..saved.position + 500)
    }

    /** The full player hides its controls while playing; a tap on the screen brings them back. */
    private fun tapControl(tag: String) {
        // fetchSemanticsNodes returns an empty list instead of failing when the controls are
        // hidden.
        if (compose.onAllNodesWithTag("playerControls").fetchSemanticsNodes().isEmpty()) {
            compose.onNodeWithTag("playerTouchArea").performClick()
        }
        compose.onNodeWithTag(tag).performClick()
    }

    private fun queueUris() = List(player.mediaItemCount) { player.getMediaItemAt(it).mediaId }

    @Test
    fun miniAndFullPlayerControlPlaybackAndTheNotificationOpensThePlayer() {
        playFirst()
        pauseAndOpenPlayer()
        tapControl("playerNext")
        until { player.currentMediaItem?.mediaId == tracks[1].uri }
        tapControl("playerPrevious")
        until { player.currentMediaItem?.mediaId == tracks[0].uri }
        // A single tap turns repeat from off to all.
        tapControl("playerRepeat")
        until { player.repeatMode == Player.REPEAT_MODE_ALL }
        compose.onNodeWithContentDescription("Ativar aleatório").performClick()
        // Shuffle has to be on both in the player and in the persisted settings.
        until { player.shuffleModeEnabled && app.music.settings.value.shuffle }
        // The speed button is found by its label for 1×; the 1.5× entry is picked through
        // speedLabel, so its text follows the app's format.
        compose.onNodeWithContentDescription("Velocidade de reprodução: 1×").performClick()
        compose.onNodeWithText(speedLabel(1.5f)).performClick()
        until { player.playbackParameters.speed == 1.5f }
        // The slider's value is in milliseconds: 20 000 seeks to 20 s, and the player has to land
        // within 1 s of it.
        compose.onNodeWithTag("playerSlider").performSemanticsAction(SemanticsActions.SetProgress) { it(20_000f) }
        until { player.currentPosition in 19_000..21_000 }
        // Closing collapses the full player back to the mini player.
        compose.onNodeWithTag("playerClose").performClick()
        compose.onNodeWithTag("playerControls").assertDoesNotExist()
        compose.onNodeWithTag("miniPlayerToggle").performClick()
        until { player.isPlaying }
        // Closing from the mini player empties the queue and clears the current item, which
        // removes the mini player.
        compose.onNodeWithContentDescription("Fechar player").performClick()
        until { player.mediaItemCount == 0 && playback.state.value.current == null }
        compose.onNodeWithTag("miniPlayer").assertDoesNotExist()
        // The notification's session activity is MainActivity with openPlayer, which expands the player.
        val open = shadowOf(service.sessions.single().sessionActivity!!).savedIntent
        assertEquals(MainActivity::class.java.name, open.component?.className)
        compose.runOnUiThread {
            // Something is playing again when the session intent opens a second activity.
            playback.play(tracks[2], tracks)
            playback.expand(false)
        }
        until { player.isPlaying }
        // The new activity gets its own view model, so its expanded state can only come from the
        // intent's extras.
        val second = Robolectric.buildActivity(MainActivity::class.java, open).setup().get()
        assertTrue(ViewModelProvider(second)[PlaybackViewModel::class.java].state.value.expanded)
    }

    @Test
    fun playQueueJumpsPlaysNextReordersRemovesWithUndoAndClearsUpcoming() {
        playFirst()
        pauseAndOpenPlayer()
        compose.onNodeWithContentDescription("Fila de reprodução").performClick()
        // Tapping a queue entry jumps to that track and starts it.
        compose.onNodeWithContentDescription("Reproduzir Faixa 3").performClick()
        // It plays at once; paused again, Compose can settle (the visualizer stops).
        playUntil { player.currentMediaItem?.mediaId == tracks[2].uri && player.isPlaying }
        playback.toggle()
        until { !player.playWhenReady }
        // The queue is [1, 2, 3] and track 3 is current; playing track 1 next moves it after the
        // current one, giving [2, 3, 1].
        compose.onNodeWithContentDescription("Reproduzir Faixa 1 depois da faixa atual").performClick()
        until { queueUris() == listOf(tracks[1].uri, tracks[2].uri, tracks[0].uri) }
        // Moving track 1 up swaps it with track 3: [2, 1, 3].
        compose.onNodeWithContentDescription("Mover Faixa 1 para cima").performClick()
        until { queueUris() == listOf(tracks[1].uri, tracks[0].uri, tracks[2].uri) }
        // The remove button's tag carries the item's URI; removing track 2 leaves [1, 3].
        compose.onNodeWithTag("queueRemove${tracks[1].uri}").performClick()
        until { queueUris() == listOf(tracks[0].uri, tracks[2].uri) }
        // The undo snackbar waits for the "Reproduzindo agora" one to time out.
        compose.mainClock.advanceTimeBy(5_000)
        compose.onNodeWithText("Desfazer").performClick()
        // Undo puts track 2 back where it was: [2, 1, 3].
        until { queueUris() == listOf(tracks[1].uri, tracks[0].uri, tracks[2].uri) }
        compose.onNodeWithContentDescription("Limpar a fila").performClick()
        // After confirming in the dialog, only the current track 3 is left.
        compose.onNodeWithText("Limpar").performClick()
        until { queueUris() == listOf(tracks[2].uri) }
    }

    @Test
    fun audioDialogAppliesAPresetAndSkipSilenceAndLocksBandsWithoutVip() {
        playFirst()
        pauseAndOpenPlayer()
        compose.onNodeWithContentDescription("Equalizador e transição").performClick()
        compose.onNodeWithTag("audioPreset1").performClick()
        // The expected gains come from the app's own equalizerPreset, using the service
        // equalizer's band frequencies and the range -1 500 to 1 500.
        val bass = equalizerPreset(1, service.equalizer.frequencies, -1_500, 1_500)
        until { service.equalizer.gains == bass }
        // Without VIP the bands show the VIP badge and a tap changes nothing.
        compose.onNodeWithTag("audioBandsVip").assertExists()
        // Without VIP, tapping a band must leave the saved gains equal to the preset.
        compose.onNodeWithTag("audioBand2").performClick()
        compose.waitForIdle()
        assertEquals(bass, app.music.settings.value.equalizerGains)
        compose.onNodeWithTag("audioSkipSilence").performClick()
        until { player.skipSilenceEnabled }
    }

    @Test
    fun crossfadeKeepsTheOutgoingSongFadingPastTheHandOver() {
        playFirst()
        pauseAndOpenPlayer()
        compose.onNodeWithContentDescription("Equalizador e transição").performClick()
        // SetProgress sets the crossfade slider to 4 s.
        compose.onNodeWithTag("audioCrossfade").performSemanticsAction(SemanticsActions.SetProgress) { it(4f) }
        until { app.music.settings.value.crossfadeSeconds == 4 }
        // The last 6 s of the first song: the tail takes them over while the next song rises.
        compose.runOnUiThread {
            // At 54 s a 60 s track has 6 s left, more than the 4 s fade; toggle then resumes
            // playback.
            playback.seek(54_000)
            playback.toggle()
        }
        // The two players keep in step only when the clock runs at the pace of their threads.
        playUntil(realTime = true) { player.currentMediaItem?.mediaId == tracks[1].uri && player.currentPosition >= 1_000 }
        val early = player.volume
        playUntil(realTime = true) { player.currentPosition >= 2_000 }
        val later = player.volume
        // During the 4 s fade the incoming song's volume rises: above 0 at 1 s, higher at 2 s, and
        // still below full.
        assertTrue("$early, $later", early > 0f && early < later && later < 1f)
        // Once the fade ends, the volume reaches 1.
        playUntil(realTime = true) { player.volume == 1f }
    }

    @Test
    fun floatingPlayerNeedsVipAndTheOverlayPermissionAndShowsWhileTheAppIsHidden() {
        playFirst()
        // Without VIP the request is refused, so the setting stays false.
        compose.runOnUiThread { playback.setFloatingPlayer(true) }
        assertFalse(app.music.settings.value.floatingPlayer)
        // VIP as the access server would grant it (test code only).
        val now = System.currentTimeMillis() / 1000
        compose.runOnUiThread {
            // A granted lifetime VIP plan, valid for one more hour (3 600 s).
            app.access.accept(
                JSONObject().put("deviceId", "test").put("status", "liberado").put("firstSeen", now)
                    .put("expiresAt", now + 86_400).put("issuedAt", now).put("refreshAfter", now + 3_600)
                    .put("vipPlan", VipPlan.LIFETIME.code).put("vipGranted", true).put("deviceAuthenticated", true)
                    .put("vipValidUntil", now + 3_600),
            )
        }
        pauseAndOpenPlayer()
        tapControl("playerFloating")
        until { app.music.settings.value.floatingPlayer }
        // Turning the floating player on without overlay permission opens the system's overlay
        // permission screen.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        ShadowSettings.setCanDrawOverlays(true)
        compose.onNodeWithTag("playerClose").performClick()
        compose.onNodeWithTag("miniPlayerToggle").performClick()
        until { player.isPlaying }
        // CREATED stops the activity, which is what hiding the app looks like; the floating player
        // appears only then.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        playUntil { service.floatingPlayer.isVisible }
        // The floating window is the last view added to the window manager.
        val window = (shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views.last() as ViewGroup
        // Lists every descendant of the group, depth first, without the group itself.
        fun views(group: ViewGroup): List<View> = (0 until group.childCount).flatMap { index ->
            group.getChildAt(index).let { if (it is ViewGroup) listOf(it) + views(it) else listOf(it) }
        }
        // The floating window holds exactly one TextView, the track title.
        val title = views(window).filterIsInstance<TextView>().single()
        assertEquals("Faixa 1", title.text.toString())
        // After the pause, the floating window must stay visible.
        views(window).single { it.contentDescription == "Pausar" }.performClick()
        playUntil { !player.playWhenReady && service.floatingPlayer.isVisible }
        // A tap on the title starts MainActivity with openPlayer set to true.
        title.performClick()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component?.className)
        assertTrue(open.getBooleanExtra("openPlayer", false))
        // Bringing the activity back to RESUMED hides the floating window again.
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        playUntil { !service.floatingPlayer.isVisible }
    }

    @Test
    fun videoShowsInPlayerViewAndGoesFullscreen() {
        // A 2 s, 160×120, 10 fps MPEG-4 clip.
        val file = File(folder.root, "clipe.mp4")
        val ffmpeg = ProcessBuilder(
            "ffmpeg", "-hide_banner", "-loglevel", "error", "-y", "-f", "lavfi",
            "-i", "testsrc=duration=2:size=160x120:rate=10", "-c:v", "mpeg4", file.path,
        ).inheritIO().start()
        check(ffmpeg.waitFor() == 0)
        // MP4 options make the library item a video, which the player shows in a PlayerView.
        val download = DownloadItem(video = Video("c", "Clipe", "Canal", 2.0, null), options = MediaOptions(MediaFormat.MP4))
        runBlocking { app.library.add(download, Uri.fromFile(file), file.name) }
        val clip = app.library.items.value.first { it.uri == Uri.fromFile(file).toString() }
        compose.runOnUiThread { playback.play(clip, listOf(clip)) }
        // The clip must be current and the view model must hold its controller before any views
        // are searched.
        until { player.currentMediaItem?.mediaId == clip.uri && playback.controller.value != null }
        fun views(view: View): List<View> =
            listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
        // The views of every window, the activity's included, are searched for the single
        // PlayerView.
        val windows = (shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views
        val video = windows.flatMap(::views).filterIsInstance<PlayerView>().single()
        // The PlayerView must be showing the very controller the view model holds.
        assertSame(playback.controller.value, video.player)
        compose.onNodeWithContentDescription("Tela cheia").performClick()
        // The fullscreen button changes the view model's state at once, and the exit button takes
        // its place.
        assertTrue(playback.state.value.fullscreen)
        compose.onNodeWithContentDescription("Sair da tela cheia").assertExists()
    }
}

/**
 * Lets the main looper, the player's thread and the clock run until [condition] holds; with
 * [realTime] the clock keeps the pace of the players' own threads.
 */
private fun playUntil(realTime: Boolean = false, condition: () -> Boolean) {
    // Wall-clock limit of 20 s, whatever the Robolectric clock has done.
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not reached" }
        // Advances the Robolectric clock by 20 ms and runs the main looper tasks that come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // A 20 ms sleep for each 20 ms step keeps simulated time in line with the real threads;
        // the 1 ms sleep lets simulated time run about 20 times faster.
        Thread.sleep(if (realTime) 20 else 1)
    }
}

/**
 * Robolectric's AudioTrack takes every byte at once; a device's output plays them at the sample
 * rate. This one reports its play head by its (Robolectric) clock, so positions move in real time.
 */
@Implements(AudioTrack::class)
class RealTimeAudioTrack : ShadowAudioTrack() {
    /**
     * The real AudioTrack, read for its sample rate.
     */
    @RealObject
    private lateinit var track: AudioTrack
    /**
     * Milliseconds played in earlier stretches; playingSince is -1 while not playing.
     */
    private var playedMs = 0L
    private var playingSince = -1L

    @Implementation
    override fun play() {
        super.play()
        // A second play while already playing keeps the original start.
        if (playingSince < 0) playingSince = SystemClock.uptimeMillis()
    }

    /**
     * Pause and stop both add the current stretch to playedMs and stop the clock.
     */
    @Implementation
    protected fun native_pause() = stopClock()

    @Implementation
    protected fun native_stop() = stopClock()

    @Implementation
    override fun flush() {
        super.flush()
        playedMs = 0
        // A flush starts the count again from zero, and if playing, the new stretch starts now.
        if (playingSince >= 0) playingSince = SystemClock.uptimeMillis()
    }

    private fun stopClock() {
        if (playingSince >= 0) playedMs += SystemClock.uptimeMillis() - playingSince
        playingSince = -1
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        // Elapsed play time: the earlier stretches plus the current one.
        val ms = playedMs + if (playingSince >= 0) SystemClock.uptimeMillis() - playingSince else 0
        // The head is the smaller of the frames written (super) and the frames time allows; at 22
        // 050 Hz, 1 500 ms gives 33 075 frames unless fewer were written.
        return minOf(super.getPlaybackHeadPosition().toLong(), ms * track.format.sampleRate / 1_000).toInt()
    }
}
