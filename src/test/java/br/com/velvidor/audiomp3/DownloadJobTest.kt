/*
 * Runs real downloads end to end through MainActivity. Links served by LocalMediaServer are
 * analysed and enqueued in the download tab, and the DownloadService start the app asked for is
 * built by Robolectric. The test then waits until no item is waiting or active. Results land in
 * TestMediaStore rows, and ffprobe reads the saved files to confirm codec, bit rate and pixel
 * format. The tests cover an MP3 and a VIP MP4 download, cancelling a running download and
 * retrying it, and turning a picked device video into an MP3. Each case enqueues, then calls
 * runService, then awaitEnd, because the service only runs once the test builds it.
 */
package br.com.velvidor.audiomp3

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Through MainActivity: enqueue → DownloadService → yt-dlp / ffmpeg → Downloads/PlayX → library. */
@RunWith(RobolectricTestRunner::class)
class DownloadJobTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Shared server, closed after each test; the cancel test opens a slower one of its own.
     */
    private val server = LocalMediaServer()
    private val model get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]
    private val app get() = compose.activity.application as AudioApplication
    private lateinit var store: TestMediaStore

    @After
    fun close() = server.close()

    private fun begin() {
        app.connectTestDevice()
        // Each test gets a fresh TestMediaStore, read later through store.rows and store.file.
        store = TestMediaStore.install()
        allowAccess(app, compose)
    }

    @Test
    fun analysedLinksAreDownloadedAsMp3AndCompatibleMp4IntoDownloadsPlayXAndTheLibrary() {
        begin()
        analyseAndEnqueue(server.make("tone.mp3"))
        runService()
        awaitEnd()

        val item = app.repository.items.value.single()
        // item.detail is the assertion message, so a failed download reports its reason.
        assertEquals(item.detail, DownloadState.COMPLETED, item.state)
        val saved = Uri.parse(item.outputUri)
        val row = store.rows.values.single()
        // A row under Download/PlayX/ with IS_PENDING 0 is a finished write in the expected
        // folder.
        assertEquals("Download/PlayX/", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals(0, row.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        // ffprobe prints codec and bit rate of the first audio stream, here a 192 kbps MP3.
        assertEquals("mp3 192000", probe(store.file(saved)))
        compose.waitUntil(30_000) { app.library.items.value.any { it.uri == saved.toString() && it.format == MediaFormat.MP3 } }

        // Enqueueing went to the queue tab. Free MP4 is capped at 720p, which a file of unknown
        // height never meets: this one is VIP's.
        compose.onNodeWithTag("tab_DOWNLOAD").performClick()
        allowAccess(app, compose, vip = true)
        show("format-MP4").performClick()
        analyseAndEnqueue(server.make("clip.mp4", video = true))
        runService()
        awaitEnd()
        val video = app.repository.items.value.single { it.options.format == MediaFormat.MP4 }
        assertEquals(video.detail, DownloadState.COMPLETED, video.state)
        // ffmpeg's default for the test picture is not 4:2:0, so the compatibility pass re-encodes it.
        assertEquals("h264 yuv420p aac", probe(store.file(Uri.parse(video.outputUri)), "codec_name,pix_fmt", null))
        compose.waitUntil(30_000) { app.library.items.value.any { it.uri == video.outputUri && it.format == MediaFormat.MP4 } }
    }

    @Test
    fun aRunningDownloadIsCancelledWithItsYtDlpRunAndARetryCompletesIt() {
        begin()
        // The slow server keeps the 30-second file transferring long enough to cancel it partway.
        LocalMediaServer(pauseMs = 50).use { slow ->
            analyseAndEnqueue(slow.make("long.mp3", seconds = 30))
            val service = runService()
            // Waiting for real progress makes the cancel arrive while yt-dlp is running.
            compose.waitUntil(60_000) { item().state == DownloadState.DOWNLOADING && item().percent > 0f }
            compose.runOnUiThread { model.cancel(item().id) }
            // The cancel makes the app start the service again; that intent is delivered to the
            // same service as start id 2.
            service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
            // The run is destroyed and its transfer folder removed.
            compose.waitUntil(30_000) {
                // ytDlpRuns() reaching 0 shows the child process was stopped, not just the item's
                // state changed.
                item().state == DownloadState.CANCELLED && ytDlpRuns() == 0L && !File(app.filesDir, "transfers/${item().id}").exists()
            }

            compose.runOnUiThread { model.retry(item().id) }
            // Retry starts the service again; waiting for that start keeps runService from finding
            // no intent.
            compose.waitUntil(30_000) { shadowOf(app).peekNextStartedService() != null }
            runService()
            awaitEnd()
            assertEquals(item().detail, DownloadState.COMPLETED, item().state)
        }
    }

    @Test
    fun aPickedVideoOfTheDeviceBecomesAnMp3() {
        begin()
        server.make("clip.mp4", video = true)
        // Inserts a Movies/ row and copies a real video into its file, so the picker can return a
        // content URI with data behind it.
        val video = store.insert(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, "clip.mp4")
                put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/")
            },
        )
        File(server.folder, "clip.mp4").copyTo(store.file(video))
        show("pickVideo").performClick()
        // The notification permission asked at start is not the picker.
        val picker = generateSequence { shadowOf(compose.activity).nextStartedActivityForResult }
            .first { it.intent.action == Intent.ACTION_OPEN_DOCUMENT }
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(video))
        compose.waitUntil(30_000) { app.repository.items.value.isNotEmpty() }
        runService()
        awaitEnd()

        assertEquals(item().detail, DownloadState.COMPLETED, item().state)
        // The title comes from the display name without its extension.
        assertEquals("clip", item().video.title)
        assertEquals("mp3 192000", probe(store.file(Uri.parse(item().outputUri))))
    }

    private fun item() = app.repository.items.value.single()

    private fun analyseAndEnqueue(url: String) {
        show("urlField").performTextReplacement(url)
        show("analyse").performClick()
        compose.waitUntil(90_000) { model.state.value.result?.sourceUrl == url }
        show("enqueue").performClick()
        compose.waitUntil(30_000) { app.repository.items.value.any { it.video.url == url } }
    }

    /** The system starts the foreground service the app asked for. */
    private fun runService(): ServiceController<DownloadService> {
        // nextStartedService takes the intent off the queue, so each call handles one start.
        val started = shadowOf(app).nextStartedService
        assertEquals(DownloadService::class.java.name, started.component?.className)
        // Start id 1; the cancel test later sends a second command with id 2.
        return Robolectric.buildService(DownloadService::class.java, started).create().startCommand(0, 1)
    }

    private fun awaitEnd() = compose.waitUntil(120_000) {
        // Ends when nothing is waiting or active, whatever the outcome; callers then check the
        // state.
        app.repository.items.value.none { it.state == DownloadState.WAITING || it.active }
    }

    /**
     * Counts descendant processes of the test JVM whose command line mentions yt-dlp.
     */
    private fun ytDlpRuns() = ProcessHandle.current().descendants()
        .filter { it.info().commandLine().orElse("").contains("yt-dlp") }.count()

    /**
     * Scrolls the download tab until the tagged node is composed, then returns that node.
     */
    private fun show(tag: String) = compose.onNodeWithTag("downloadTab").performScrollToNode(hasTestTag(tag))
        .let { compose.onNodeWithTag(tag) }

    private fun probe(file: File, entries: String = "codec_name,bit_rate", stream: String? = "a:0"): String {
        val process = ProcessBuilder(
            listOf("ffprobe", "-v", "error") + listOfNotNull(stream?.let { "-select_streams" }, stream) + listOf("-show_entries", "stream=$entries",
            "-of", "default=noprint_wrappers=1:nokey=1", file.absolutePath),
        ).redirectErrorStream(true).start()
        // Lines are joined with spaces, giving for example "mp3 192000"; the output is read to its
        // end before waitFor so the process cannot stall on a full pipe.
        return process.inputStream.bufferedReader().readText().trim().lines().joinToString(" ").also { process.waitFor() }
    }
}
