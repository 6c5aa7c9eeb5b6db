/*
 * Checks pure download rules on hand-built values under a plain Application. It covers which
 * MediaOptions and DownloadItems need VIP and what free users fall back to, when
 * DownloadQueuePolicy locks the queue, the format selectors MediaEngine.videoSelector builds, and
 * how MediaEngine parses playlist pages and refuses empty playlists and live media. No network,
 * service or UI is involved.
 */
package br.com.velvidor.audiomp3

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import android.app.Application
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DownloadRulesTest {
    private val link = MediaLink("https://media.example/lista", true, null, false, false)

    /**
     * Flat entries shaped as a playlist listing returns them, each with id, title and url.
     */
    private fun entry(n: Int, title: String = "Faixa $n") =
        JSONObject().put("_type", "url").put("id", "$n").put("title", title).put("url", "https://media.example/$n")

    @Test
    fun vipLocksHigherQualityMkvAndPlaylistFoldersAndFreeUsersGetTheCappedOptions() {
        assertFalse(MediaOptions(MediaFormat.MP3, 192).requiresVip)
        // 256 kbps needs VIP while 192 does not, and MP4 without a height counts as free.
        assertTrue(MediaOptions(MediaFormat.MP3, 256).requiresVip)
        assertFalse(MediaOptions(MediaFormat.MP4, height = 720).requiresVip)
        assertFalse(MediaOptions(MediaFormat.MP4).requiresVip)
        assertTrue(MediaOptions(MediaFormat.MP4, height = 1080).requiresVip)
        assertTrue(MediaOptions(MediaFormat.MKV).requiresVip)
        val video = Video("v", "V", "C", 1.0, null)
        // A playlist folder alone makes an item need VIP.
        assertTrue(DownloadItem(video = video, options = MediaOptions(), playlistFolder = "Lista").requiresVip)
        assertFalse(DownloadItem(video = video, options = MediaOptions()).requiresVip)

        // Without VIP, MKV at 320 and 1080 falls back to MP4 at 192 and 720; with VIP the options
        // are kept as they are.
        assertEquals(MediaOptions(MediaFormat.MP4, 192, 720), MediaOptions(MediaFormat.MKV, 320, 1080).availableWithVip(false))
        assertEquals(MediaOptions(MediaFormat.MKV, 320, 1080), MediaOptions(MediaFormat.MKV, 320, 1080).availableWithVip(true))
        assertTrue(VisualizerPalette.entries.filter { !it.requiresVip }.toSet() ==
            setOf(VisualizerPalette.THEME, VisualizerPalette.LAVENDER, VisualizerPalette.CARNIVAL, VisualizerPalette.TROPICAL))
    }

    @Test
    fun waitingOrActiveItemsAndBusyFlagsLockTheQueue() {
        fun item(state: DownloadState) = DownloadItem(video = Video("v", "V", "C", 1.0, null), options = MediaOptions(), state = state)
        // Only completed, failed or cancelled items leave the queue unlocked; an empty queue locks
        // only while preparing or processing.
        assertFalse(DownloadQueuePolicy.isLocked(listOf(item(DownloadState.COMPLETED), item(DownloadState.FAILED), item(DownloadState.CANCELLED))))
        assertTrue(DownloadQueuePolicy.isLocked(listOf(item(DownloadState.WAITING))))
        assertTrue(DownloadQueuePolicy.isLocked(listOf(item(DownloadState.WAITING_NETWORK))))
        assertTrue(DownloadQueuePolicy.isLocked(emptyList(), preparing = true))
        assertTrue(DownloadQueuePolicy.isLocked(emptyList(), processing = true))
    }

    @Test
    fun videoSelectorCapsEconomicalAndFreeHeights() {
        // Economical 480p first asks for avc1 video with mp4a audio at 30 fps or less, then any
        // codecs within the same limits.
        assertEquals(
            "bv[height<=480][fps<=30][vcodec^=avc1]+ba[acodec^=mp4a]/b[height<=480][fps<=30][vcodec^=avc1][acodec^=mp4a]/" +
                "bv[height<=480][fps<=30]+ba/b[height<=480][fps<=30]",
            MediaEngine.videoSelector(MediaOptions(MediaFormat.MP4, height = 480, economical = true), 720)
        )
        // The second argument caps the height: a 1080 request under a 720 cap becomes 720, and MKV
        // with no cap takes the best video and audio.
        assertEquals("bv[height<=720]+ba/b[height<=720]", MediaEngine.videoSelector(MediaOptions(MediaFormat.MKV, height = 1080), 720))
        assertEquals("bv+ba/b", MediaEngine.videoSelector(MediaOptions(MediaFormat.MKV)))
    }

    @Test
    fun playlistPagesKeepUnavailableEntriesMarkedAndOfferTheNextPage() {
        // 22 entries plus a private one: all 23 are kept, the last marked unavailable, and with 40
        // in the playlist the next page starts at 23.
        val entries = JSONArray((1..22).map { entry(it) } + entry(23, "[Private video]"))
        val page = MediaEngine.parseSearchPage(JSONObject().put("title", "Lista").put("entries", entries).put("playlist_count", 40), link, 1)
        assertTrue(page.playlist)
        assertEquals("Lista", page.title)
        assertEquals(23, page.videos.size)
        assertFalse(page.videos.last().available)
        assertEquals(23, page.nextPage)
        // A single-entry page without playlist_count offers no next page.
        assertNull(MediaEngine.parseSearchPage(JSONObject().put("entries", JSONArray(listOf(entry(1)))), link, 1).nextPage)
    }

    @Test
    fun emptyPlaylistsAndLiveMediaAreRefusedWithTheCodesMessages() {
        // runCatching captures the thrown exception so its message can be compared.
        val empty = runCatching { MediaEngine.parseResult(JSONObject().put("entries", JSONArray()), link) }.exceptionOrNull()
        assertEquals("Esta playlist está vazia, privada ou sem vídeos disponíveis.", empty?.message)
        val single = MediaLink("https://media.example/ao-vivo", false, "https://media.example/ao-vivo", false, false)
        val live = runCatching {
            MediaEngine.parseResult(JSONObject().put("id", "x").put("title", "Ao vivo").put("is_live", true).put("webpage_url", single.url), single)
        }.exceptionOrNull()
        assertEquals("Ao vivo ou ainda não iniciado", live?.message)
    }
}
