/*
 * Runs the player's visualizer settings through MainActivity under Robolectric with native
 * graphics. A RuleChain creates PlaybackService and registers its binder before the compose rule
 * launches the activity, and destroys the service afterwards. openVisualizerSettings makes a 3 s,
 * 110 Hz tone with the ffmpeg command-line tool, plays it through PlaybackViewModel and opens the
 * settings dialog. The tests then choose styles, palettes, effects and a photo, checking the view
 * model's flows and, after closeSettings, the visualizer's content description. A free user keeps
 * free choices and gets the VIP panel for locked ones; a VIP user picks a photo, changes its mode
 * and pulse, and removes it.
 */
package br.com.velvidor.audiomp3

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaSessionService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The visualizer in the player and its settings dialog, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VisualizerPlayerTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * lateinit because system.before assigns it; that runs before every test body, and after()
     * reads it later.
     */
    private lateinit var service: ServiceController<PlaybackService>

    /** Robolectric stands for the system: it creates the playback service and hands its binder over. */
    private val system = object : ExternalResource() {
        override fun before() {
            service = Robolectric.buildService(PlaybackService::class.java).create()
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, PlaybackService::class.java),
                service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
            )
        }

        override fun after() {
            // Errors from destroy are swallowed, so teardown always completes.
            runCatching { service.destroy() }
        }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(system).around(compose)

    private val playback get() = ViewModelProvider(compose.activity)[PlaybackViewModel::class.java]
    private val app get() = compose.activity.application as AudioApplication

    /** Opens the player on a tone MP3 and its visualizer settings. */
    private fun openVisualizerSettings() {
        val tone = File(app.cacheDir, "tom.mp3")
        // Needs ffmpeg on the PATH. The lavfi sine source writes 110 Hz for 3 s, and waitFor
        // blocks until the process has finished.
        ProcessBuilder("ffmpeg", "-hide_banner", "-loglevel", "error", "-y", "-f", "lavfi", "-i",
            "sine=frequency=110:duration=3", tone.absolutePath).inheritIO().start().waitFor()
        // The 3.0 duration matches the generated tone.
        val item = LibraryItem(Uri.fromFile(tone).toString(), "Tom de teste", tone.name, MediaFormat.MP3, 3.0)
        // Plays the item with a one-item list.
        compose.runOnUiThread { playback.play(item, listOf(item)) }
        compose.waitForIdle()
        compose.onNodeWithTag("playerVisualizer").performClick()
        compose.waitForIdle()
    }

    /** Closes the open panels (settings, and the VIP panel over it), the top one first. */
    private fun closeSettings() {
        // The nodes are queried again after each click, because closing a panel changes the tree;
        // onLast is taken as the top panel.
        while (compose.onAllNodesWithContentDescription("Fechar").fetchSemanticsNodes().isNotEmpty()) {
            compose.onAllNodesWithContentDescription("Fechar").onLast().performClick()
            compose.waitForIdle()
        }
    }

    /**
     * Reads the applied style from the content description, e.g. WAVE shows as Onda.
     */
    private fun visualizerShows(label: String) = compose.onNodeWithTag("audioVisualizer")
        .assert(SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf("Visualizador de áudio: $label")))

    @Test
    fun freeChoicesApplyAndVipOnesOpenTheVipPanel() {
        allowAccess(app, compose)
        openVisualizerSettings()

        // A free style applies at once, and the view model stores its ordinal.
        compose.onNodeWithTag("WAVECarouselDot").performClick()
        compose.waitForIdle()
        assertEquals(VisualizerStyle.WAVE.ordinal, playback.visualizerStyle.value)

        // A VIP style stays locked: choosing it opens the VIP panel and keeps the free style.
        compose.onNodeWithTag("CURVED_CIRCLECarouselDot").performClick()
        compose.waitForIdle()
        compose.onNodeWithTag("visualizerStyleCURVED_CIRCLE").performClick()
        compose.waitForIdle()
        compose.onNodeWithTag("vipPlans").assertExists()
        assertEquals(VisualizerStyle.WAVE.ordinal, playback.visualizerStyle.value)

        // Switching to the palettes section shows its carousel; LAVENDER applies at once.
        compose.onNodeWithTag("visualizerSectionPALETTES").performClick()
        compose.onNodeWithTag("LAVENDERCarouselDot").performClick()
        compose.waitForIdle()
        assertEquals(VisualizerPalette.LAVENDER, playback.visualizerPalette.value)

        compose.onNodeWithTag("visualizerSectionEFFECTS").performClick()
        // The effect's preference string is also its test tag.
        compose.onNodeWithTag(VisualizerEffect.PARTICLES.preference).performClick()
        compose.waitForIdle()
        assertEquals(setOf(VisualizerEffect.PARTICLES), playback.visualizerEffects.value)
        // A finished download in the list leaves the effects on; only a running one pauses them.
        compose.runOnUiThread {
            // The download is enqueued and marked COMPLETED in the same UI-thread block, so none
            // is running when the dialog closes.
            app.repository.enqueue(listOf(Video("v", "Faixa v", "Canal", 3.0, null)), MediaOptions(), null, null)
            app.repository.update(app.repository.items.value.single().id) { it.copy(state = DownloadState.COMPLETED, percent = 100f) }
        }
        // The player keeps its look while the dialog is open and takes the choices when it closes;
        // the particles then move on every frame, so the test clock is stepped by hand.
        compose.mainClock.autoAdvance = false
        closeSettings()
        // Moves the paused clock 500 ms by hand so the dialog closes and the player takes the
        // chosen style and effects.
        compose.mainClock.advanceTimeBy(500)
        visualizerShows("Onda")
        compose.onNodeWithTag("visualizerBackgroundEffects").assertExists()
    }

    @Test
    fun vipPicksAPhotoForPhotoModeWithPulseAndRemovesIt() {
        // vip = true, so PHOTO_RIPPLES applies directly instead of opening the VIP panel.
        allowAccess(app, compose, vip = true)
        openVisualizerSettings()
        compose.onNodeWithTag("PHOTO_RIPPLESCarouselDot").performClick()
        compose.waitForIdle()
        assertEquals(VisualizerStyle.PHOTO_RIPPLES.ordinal, playback.visualizerStyle.value)

        val png = File(app.cacheDir, "foto.png")
        // A 64×48 solid-colour PNG in the cache. Its width is checked after loading to show that
        // the picked file was decoded.
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(40, 160, 90)) }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        compose.onNodeWithTag("visualizerPhotoPick").performClick()
        // Robolectric records the picker intent instead of showing a picker. The test checks that
        // it is GET_CONTENT and answers with the PNG's file uri as an OK result.
        compose.runOnUiThread {
            val activity = shadowOf(compose.activity)
            val pick = activity.peekNextStartedActivityForResult().intent
            assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
            activity.receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        }
        // Loading the photo is asynchronous, hence waiting up to 10 s for the bitmap.
        compose.waitUntil(10_000) { playback.visualizerPhoto.value.bitmap != null }
        assertEquals(64, playback.visualizerPhoto.value.bitmap!!.width)

        // A left swipe on the mode carousel moves to CIRCULAR; the mode updates asynchronously.
        compose.onNodeWithTag("visualizerPhotoModes").performTouchInput { swipeLeft() }
        compose.waitUntil(10_000) { playback.visualizerPhotoMode.value == VisualizerPhotoMode.CIRCULAR }

        // Pulse starts on, and one click turns it off.
        assertTrue(playback.photoPulseEnabled.value)
        compose.onNodeWithTag("visualizerPhotoPulse").performClick()
        compose.waitForIdle()
        assertFalse(playback.photoPulseEnabled.value)

        compose.onNodeWithTag("visualizerPhotoRemove").performClick()
        // Removal clears the bitmap asynchronously. The style stays PHOTO_RIPPLES, which reads
        // Ondas com foto once the panels are closed.
        compose.waitUntil(10_000) { playback.visualizerPhoto.value.bitmap == null }
        closeSettings()
        visualizerShows("Ondas com foto")
    }
}
