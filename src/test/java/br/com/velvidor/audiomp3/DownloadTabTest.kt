/*
 * Drives the download tab of MainActivity through Compose test nodes, with Robolectric supplying
 * Android and a LocalMediaServer serving generated media from local URLs. Each test grants access
 * with allowAccess first, then acts by test tag and checks the result on screen and in
 * MainViewModel's state or the AudioApplication repository. Slow work such as analysing a link or
 * loading resolutions is awaited by polling the model's searching or loadingResolutions flag.
 * FreshViewModelFactory has to run before the activity rule, so each activity's view models get
 * that test's Application.
 */
package br.com.velvidor.audiomp3

import android.app.Activity
import android.content.Intent
import android.provider.DocumentsContract
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The DOWNLOAD tab through MainActivity, behind the access check set in test code. */
@RunWith(RobolectricTestRunner::class)
class DownloadTabTest {
    /**
     * Order 0 runs the factory reset before the compose rule, which launches MainActivity. In the
     * other order the activity's view models could be built by a factory that still holds an
     * earlier test's Application.
     */
    @get:Rule(order = 0)
    val viewModels = FreshViewModelFactory()

    /**
     * Order 1 launches MainActivity once the factory has been cleared.
     */
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * There is one server per test instance, and close() shuts it after each test.
     */
    private val server = LocalMediaServer()
    /**
     * A getter, so it is looked up on each use. It always returns the view model of the current
     * activity instead of one captured too early.
     */
    private val model get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]
    private val app get() = compose.activity.application as AudioApplication

    @After
    fun close() = server.close()

    @Test
    fun analysingALinkShowsItsItemAndABadLinkGetsTheCodesMessage() {
        allowAccess(app, compose)
        // The link field is still empty here, so analysing has to end in the invalid-link message
        // and not in a result.
        show("analyse").performClick()
        // This polls the view model's searching flag and does not rely on idling alone, because
        // the analysis can still be running after the UI is idle.
        compose.waitUntil(60_000) { !model.state.value.searching }
        compose.onNodeWithText("Cole um link válido.").assertExists()

        // make writes a tone file into the server's folder and returns its URL, which is then
        // typed in as a direct media link.
        val url = server.make("tone.mp3")
        show("urlField").performTextInput(url)
        show("analyse").performClick()
        compose.waitUntil(90_000) { !model.state.value.searching }
        // single() fails unless the direct link gives exactly one item, and !! fails if the
        // analysis left no result.
        val video = model.state.value.result!!.videos.single()
        // A single item is picked at once.
        show("video-${video.id}").assertIsSelected().assert(hasText("tone"))

        // A page with three songs is a list, and a link that is no list has no single item of its own.
        File(server.folder, "page.html").writeText((1..3).joinToString("") { "<audio src=\"${server.make("song$it.mp3")}\"></audio>" })
        // Replacing the text removes the previous URL. Typing would add to it instead.
        show("urlField").performTextReplacement(server.url("page.html"))
        show("analyse").performClick()
        compose.waitUntil(90_000) { !model.state.value.searching }
        // Three audio tags on the page give three items.
        assertEquals(3, model.state.value.result!!.videos.size)
        compose.onNodeWithTag("singleVideo").assertDoesNotExist()
    }

    @Test
    fun freeUsersPickOneItemVipPicksAllAndMorePagesAndTheSingleVideoLoad() {
        allowAccess(app, compose)
        val url = server.make("tone.mp3")
        // There are two playable items and one marked unavailable with a reason. The later
        // select-all leaves the unavailable one out.
        val a = Video("a", "Faixa A", "Canal", 61.0, null)
        val b = Video("b", "Faixa B", "Canal", 62.0, null)
        val gone = Video("c", "Faixa C", "Canal", 0.0, null, available = false, reason = "Vídeo indisponível")
        compose.runOnUiThread {
            // The third argument true makes this a playlist, as the check after the single-video
            // load confirms. nextPage 2 lets loadMore fetch more, and singleUrl points at the
            // served tone.
            model.applyResult(SearchResult("Lista", listOf(a, b, gone), true, singleUrl = url, sourceUrl = url, nextPage = 2))
        }
        show("video-a").performClick()
        show("video-b").performClick()
        compose.waitForIdle()
        // Picking a and then b leaves only b. Without VIP a new pick replaces the old one instead
        // of adding to it.
        assertEquals(setOf("b"), model.state.value.selected)
        // Selecting all is VIP: without it the VIP panel opens.
        show("selectAll").performClick()
        compose.onNodeWithTag("vipPlans").assertExists()
        compose.onNodeWithContentDescription("Fechar").performClick()
        compose.waitForIdle()
        // VIP is granted only after the panel has closed, so the second select-all goes through.
        allowAccess(app, compose, vip = true)
        show("selectAll").performClick()
        compose.waitForIdle()
        // c is not selected because it is unavailable.
        assertEquals(setOf("a", "b"), model.state.value.selected)

        // Page 2 is fetched from the served tone, so three items become four and the last one
        // carries the tone's title.
        show("loadMore").performClick()
        compose.waitUntil(90_000) { !model.state.value.searching }
        val next = model.state.value.result!!.videos
        assertEquals(4, next.size)
        show("video-${next.last().id}").assert(hasText("tone"))

        // This reloads from singleUrl. The result stops being a playlist and only that item stays
        // selected.
        show("singleVideo").assert(hasText("Só este vídeo")).performClick()
        compose.waitUntil(90_000) { !model.state.value.searching }
        assertEquals(false, model.state.value.result!!.playlist)
        assertEquals(setOf(next.last().id), model.state.value.selected)
    }

    @Test
    fun vipChoicesOpenTheVipPanelAndTheChosenOptionsAndResolutionPersist() {
        allowAccess(app, compose)
        // 320 is a VIP bitrate here, so the click opens the plans panel and does not choose it.
        show("bitrate-320").performClick()
        compose.onNodeWithTag("vipPlans").assertExists()
        compose.onNodeWithContentDescription("Fechar").performClick()
        show("bitrate-128").performClick()
        show("format-MP4").performClick()
        compose.waitForIdle()
        // Only the free choices are saved: MP4 at 128, with no resolution yet.
        assertEquals(MediaOptions(MediaFormat.MP4, 128), app.repository.options())

        // The resolutions of a stream are looked up with the engine.
        val stream = hlsStream()
        compose.runOnUiThread {
            // The result is a single non-playlist video whose sourceUrl is the HLS master
            // playlist.
            model.applyResult(SearchResult("Vídeo", listOf(Video("v", "Vídeo", "127.0.0.1", 3.0, null, sourceUrl = stream)), false))
        }
        show("loadResolutions").performClick()
        compose.waitUntil(90_000) { !model.state.value.loadingResolutions }
        // The master declares RESOLUTION=320x240, and 240, its height, is the only resolution
        // found.
        assertEquals(listOf(240), model.state.value.result!!.videos.single().resolutions)
        compose.onNodeWithContentDescription("Escolher qualidade").performClick()
        compose.onNodeWithTag("quality-240").performClick()
        compose.waitForIdle()
        // The chosen quality is saved as the third field of the options, next to the format and
        // bitrate.
        assertEquals(MediaOptions(MediaFormat.MP4, 128, 240), app.repository.options())
    }

    @Test
    fun aChosenFolderKeepsItsPermissionAndDownloadsPlayXIsTheDefault() {
        // With no folder chosen, the destination shows the default.
        show("destination").assertTextEquals("Downloads/PlayX")
        compose.onNodeWithText("Alterar").performClick()
        compose.onNodeWithText("Escolher pasta").performClick()
        val activity = shadowOf(compose.activity)
        // Robolectric recorded this start request, and it must ask for a document tree.
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        // A tree URI for the Music folder on primary storage, built the way the external storage
        // provider builds one.
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Music")
        // The request is answered as the system would answer it, with read, write and persistable
        // grants, so the app can keep the permission.
        activity.receiveResult(
            request.intent,
            Activity.RESULT_OK,
            Intent().setData(tree).addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
            ),
        )
        compose.waitForIdle()
        assertEquals(tree.toString(), app.repository.destination())
        // The app must have taken a persisted write grant on the tree, not just stored its string.
        assertTrue(app.contentResolver.persistedUriPermissions.any { it.uri == tree && it.isWritePermission })
        // The label shows the tree's folder name, not the full URI.
        show("destination").assertTextEquals("Music")

        compose.onNodeWithText("Alterar").performClick()
        compose.onNodeWithText("Usar Downloads/PlayX").performClick()
        compose.waitForIdle()
        // Choosing the default folder clears the stored destination to null.
        assertNull(app.repository.destination())
        show("destination").assertTextEquals("Downloads/PlayX")
    }

    /**
     * The tab's list is scrolled until the tagged node is composed, then a new interaction is
     * returned for it. Nodes below the fold may not exist before the scroll.
     */
    private fun show(tag: String) = compose.onNodeWithTag("downloadTab").performScrollToNode(hasTestTag(tag))
        .let { compose.onNodeWithTag(tag) }

    /** An HLS stream of a 320x240 clip, whose master playlist names its resolution. */
    private fun hlsStream(): String {
        server.make("clip.mp4", video = true)
        val clip = File(server.folder, "clip.mp4")
        // ffmpeg cuts the clip into a VOD HLS media playlist of 3-second segments, written next to
        // it in the server folder.
        val process = ProcessBuilder(
            "ffmpeg", "-hide_banner", "-loglevel", "error", "-y", "-i", clip.absolutePath,
            "-c:v", "libx264", "-c:a", "aac", "-f", "hls", "-hls_time", "3", "-hls_playlist_type", "vod",
            File(server.folder, "media.m3u8").absolutePath,
        ).redirectErrorStream(true).start()
        // The output is read before waitFor so a full pipe cannot stall the process. Errors are
        // merged into it and shown if the exit code is not 0.
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { output }
        // A hand-written master playlist points at media.m3u8 and declares 320x240, which the
        // resolution lookup reads.
        File(server.folder, "master.m3u8").writeText(
            "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=400000,RESOLUTION=320x240,CODECS=\"avc1.42e00d,mp4a.40.2\"\nmedia.m3u8\n",
        )
        return server.url("master.m3u8")
    }
}

/**
 * Robolectric keeps static fields from one test to the next, and lifecycle's AndroidViewModelFactory
 * keeps the Application it first saw: every later MainActivity's view models would get the first
 * test's Application. The factory is dropped before each activity starts.
 */
class FreshViewModelFactory : ExternalResource() {
    override fun before() {
        // Reflection sets the private static _instance to null, so the next factory request
        // creates one for the current Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }
            .set(null, null)
    }
}

/**
 * Puts the device online and takes an access server answer that allows it (and VIP with [vip]) the
 * way the app takes one. No check may be running then, or its end would put back the state it started from.
 */
internal fun allowAccess(
    app: AudioApplication,
    compose: ComposeTestRule,
    vip: Boolean = false,
) {
    // Times are in epoch seconds. The answer is issued now, expires in 86,400 s (a day) and asks
    // for a refresh after 3,600 s (an hour).
    val now = System.currentTimeMillis() / 1000
    val answer = JSONObject().put("deviceId", "test").put("status", "liberado").put("firstSeen", now)
        .put("expiresAt", now + 86_400).put("issuedAt", now).put("refreshAfter", now + 3_600)
    if (vip) {
        // The VIP fields are added only when vip is true, valid for an hour, with the lifetime
        // plan's code.
        answer.put("deviceAuthenticated", true).put("vipGranted", true).put("vipPlan", VipPlan.LIFETIME.code)
            .put("vipValidUntil", now + 3_600)
    }
    app.connectTestDevice()
    // A true tryLock means no check is running. It also holds the lock, so no check can start
    // while accept runs.
    compose.waitUntil(30_000) { app.access.mutex.tryLock() }
    try {
        app.access.accept(answer)
    } finally {
        app.access.mutex.unlock()
    }
    // The UI recomposes with the new access state before the caller clicks anything.
    compose.waitForIdle()
}
