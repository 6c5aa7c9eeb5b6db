package br.com.velvidor.audiomp3

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MediaEngineSearchTest {
    /**
     * make needs ffmpeg on the PATH to write the tone file.
     */
    private val server = LocalMediaServer()
    private val context = ApplicationProvider.getApplicationContext<Application>().apply { connectTestDevice() }
    private val engine = MediaEngine(context)

    @After
    fun close() = server.close()

    @Test
    fun searchParsesYtDlpOutputForALocalFile() = runBlocking {
        // make returns the file's URL on the local server.
        val url = server.make("tone.mp3")
        val result = engine.search(url, "search-1")
        assertFalse(result.playlist)
        assertEquals(url, result.sourceUrl)
        assertNull(result.nextPage)
        // single() fails unless the result holds exactly one video.
        val video = result.videos.single()
        assertEquals("tone", video.title)
        assertEquals("127.0.0.1", video.source)
        assertEquals(url, video.url)
        assertTrue(video.available)
        // The id begins with host and title, followed by further text.
        assertTrue(video.id.startsWith("127.0.0.1:tone:"))
    }

    @Test
    fun missingMediaFailsWithTheMediaMessage() = runBlocking {
        try {
            // The server answers 404 for a file that is not in its folder.
            engine.search(server.url("missing.mp3"), "search-2")
            fail("a missing file must not give a result")
        } catch (error: Exception) {
            assertEquals("Não foi possível obter mídia deste link.", friendlyError(error))
        }
    }
}
