/*
 * Tests the rules under the library tab without any screen. These are filterAndSortLibrary and
 * groupLibraryItems over fixed items, LibraryRepository's add, reload, delete and relink, and
 * MusicRepository's playlists, plays and favourites. Before each test TestFilesProvider is
 * installed over a new temporary folder, and all repositories share one background scope that is
 * cancelled afterwards. Persistence is checked by building a second repository on the same Context
 * and comparing what it loads with the first.
 */
package br.com.velvidor.audiomp3

import android.app.Application
import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.core.net.toUri
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules the library tab rests on: browsing, the library's files and the playlists and plays. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LibraryRulesTest {
    @get:Rule
    val temp = TemporaryFolder()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * SupervisorJob keeps one failing job from cancelling the others, and stop() cancels the scope
     * so no background work outlives the test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Before
    fun files() = TestFilesProvider.install(temp.root)

    @After
    fun stop() = scope.cancel()

    /**
     * Builds a LibraryItem whose file name is the title plus the format's extension. The defaults
     * leave each case's unused fields blank or zero.
     */
    private fun item(uri: String, title: String, format: MediaFormat = MediaFormat.MP3, artist: String = "", album: String = "",
                     folder: String = "", addedAt: Long = 0, duration: Double = 0.0) =
        LibraryItem(uri, title, "$title.${format.extension}", format, duration, addedAt = addedAt, artist = artist, album = album, folder = folder)

    @Test
    fun viewsFilterGroupSearchAndSortTheLibrary() {
        val a = item("a", "Beta", artist = "Ana", folder = "Download/PlayX", addedAt = 1, duration = 30.0)
        val b = item("b", "alfa", album = "Disco", folder = "Download/PlayX/Lista", addedAt = 2, duration = 10.0)
        val c = item("c", "Gama", MediaFormat.MP4, artist = "Ana", addedAt = 3)
        val all = listOf(a, b, c)
        // Each call wraps view, group, query and sort in new Compose states, the form
        // filterAndSortLibrary takes, and keeps only the uris.
        fun list(view: Int, group: String? = null, query: String = "", sort: Int = 0, playlist: MusicPlaylist? = null,
                 favorites: Set<String> = emptySet(), history: Map<String, ListeningRecord> = emptyMap()) =
            filterAndSortLibrary(playlist, all, favorites, history, mutableIntStateOf(view), mutableStateOf(group), mutableStateOf(query), mutableIntStateOf(sort))
                .map { it.uri }
        // Same for groups: each group is reduced to its name and its songs' uris.
        fun groups(view: Int, query: String = "") = groupLibraryItems(all, mutableIntStateOf(view), mutableStateOf(query))
            .map { (name, items) -> name to items.map { it.uri } }

        // Newest first, then name (case and accents ignored), artist, longest and search by title or artist.
        assertEquals(listOf("c", "b", "a"), list(0))
        // By name, alfa comes before Beta even though one is lowercase. By artist, b's blank
        // artist comes first, then a and c under Ana. By length, a at 30 s beats b at 10 s and c
        // at 0 s.
        assertEquals(listOf("b", "a", "c"), list(0, sort = 1))
        assertEquals(listOf("b", "a", "c"), list(0, sort = 2))
        assertEquals(listOf("a", "b", "c"), list(0, sort = 3))
        // ALF matches alfa with case ignored.
        assertEquals(listOf("b"), list(0, query = "ALF"))
        // ana matches the artist of c and a, which stay in the default newest-first order (added 3
        // and 1).
        assertEquals(listOf("c", "a"), list(0, query = "ana"))
        // Favourites, a playlist in its own order, recent by last play and most played only when counted.
        assertEquals(listOf("a"), list(1, favorites = setOf("a")))
        // View 2 follows the playlist's order, c then a, even with sort 1 requested, and skips x,
        // which no item has.
        assertEquals(listOf("c", "a"), list(2, sort = 1, playlist = MusicPlaylist("p", "Lista", listOf("c", "x", "a"))))
        val history = mapOf("a" to ListeningRecord(2, 5), "b" to ListeningRecord(0, 9))
        // View 3 orders by last play: b at 9 comes before a at 5. View 4 then drops b, whose count
        // is 0.
        assertEquals(listOf("b", "a"), list(3, history = history))
        assertEquals(listOf("a"), list(4, history = history))
        // Groups by artist and by folder, with a name for blank values, and a group's own songs.
        assertEquals(listOf("Ana" to listOf("a", "c"), "Artista desconhecido" to listOf("b")), groups(5))
        // A view-6 group is named album · artist, and each blank side gets its own placeholder.
        assertEquals(listOf("Disco · Artista desconhecido", "Álbum desconhecido · Ana"), groups(6).map { it.first })
        // c has no folder, so it falls under the placeholder, listed after the two named folders.
        assertEquals(listOf("Download/PlayX", "Download/PlayX/Lista", "Pasta não identificada"), groups(7).map { it.first })
        // A query keeps only groups with a matching song. alfa is b, whose artist is blank.
        assertEquals(listOf("Artista desconhecido"), groups(5, query = "alfa").map { it.first })
        // Once a group is given, the list holds only that group's songs.
        assertEquals(listOf("b"), list(5, group = "Artista desconhecido"))
        assertEquals(listOf("a"), list(7, group = "Download/PlayX"))
    }

    /**
     * Writes a file through TestFilesProvider and adds it as a download of the given format under
     * its own name. Returns the uri as a string.
     */
    private suspend fun LibraryRepository.addFile(name: String, title: String, format: MediaFormat = MediaFormat.MP3): String {
        val uri = TestFilesProvider.write(name)
        add(DownloadItem(video = Video(name, title, "Canal", 60.0, null), options = MediaOptions(format)), uri, name)
        return uri.toString()
    }

    @Test
    fun addedFilesComeBackAtTheNextStartAndDeletingRemovesTheFileForGood() = runBlocking {
        val music = MusicRepository(context)
        val library = LibraryRepository(context, scope, music).apply { load(emptyList()) }
        val one = library.addFile("um.mp3", "Um")
        val two = library.addFile("dois.mp4", "Dois", MediaFormat.MP4)
        music.createPlaylist("Lista", listOf(one, two))
        // The newest item comes first, so two lists before one.
        assertEquals(listOf(two, one), library.items.value.map { it.uri })

        // A second repository on the same Context reloads both items with their titles and
        // formats, with the channel as artist.
        val again = LibraryRepository(context, scope, music).apply { load(emptyList()) }
        assertEquals(listOf("Dois" to MediaFormat.MP4, "Um" to MediaFormat.MP3), again.items.value.map { it.title to it.format })
        assertTrue(again.items.value.all { it.available && it.artist == "Canal" })

        // deleteAll reports deleted uris and failures separately. Here it removes the file, the
        // library entry and the playlist entry.
        val result = library.deleteAll(library.items.value.filter { it.uri == one })
        assertEquals(setOf(one), result.deleted)
        assertTrue(result.failures.isEmpty())
        assertFalse(File(temp.root, "um.mp3").exists())
        assertEquals(listOf(two), library.items.value.map { it.uri })
        assertEquals(listOf(two), music.library.value.playlists.single().uris)
        // A finished download that still names the deleted file does not bring it back.
        val download = DownloadItem(video = Video("um", "Um", "Canal", 1.0, null), options = MediaOptions(),
            state = DownloadState.COMPLETED, outputUri = one)
        // A completed download whose outputUri is the deleted file still leaves only two items at
        // load.
        assertEquals(listOf(two), LibraryRepository(context, scope, music).apply { load(listOf(download)) }.items.value.map { it.uri })
        // again loaded before the delete, so its last item is still one. Deleting it from library
        // fails with this message.
        val gone = assertThrows(IllegalArgumentException::class.java) { runBlocking { library.delete(again.items.value.last()) } }
        assertEquals("O arquivo não está mais na biblioteca.", gone.message)
    }

    @Test
    fun aMissingFileShowsAsUnavailableAndIsLocatedAgainKeepingItsPlaylistsAndPlays() = runBlocking {
        val music = MusicRepository(context)
        val library = LibraryRepository(context, scope, music).apply { load(emptyList()) }
        val old = library.addFile("faixa.mp3", "Faixa")
        music.createPlaylist("Lista", listOf(old))
        // One listen is recorded, to check that it moves along with the file.
        music.recordListened(old)
        File(temp.root, "faixa.mp3").delete()
        // A forced refresh after the file is gone keeps the item but marks it unavailable.
        library.refresh(force = true)
        assertFalse(library.items.value.single().available)

        // A video cannot stand in for an MP3.
        val video = TestFilesProvider.write("clipe.mp4")
        // An MP4 is refused for an MP3 item, and the old entry stays as it was.
        val refused = assertThrows(IllegalArgumentException::class.java) { runBlocking { library.relink(old, video) } }
        assertEquals("Selecione um arquivo do mesmo tipo da faixa original.", refused.message)

        val found = TestFilesProvider.write("faixa-copia.mp3").toString()
        // Relinking moves the uri in the library, in the playlist and in the play history.
        library.relink(old, found.toUri())
        val item = library.items.value.single()
        assertEquals(found to true, item.uri to item.available)
        // The file name is taken from the new file.
        assertEquals("faixa-copia.mp3", item.fileName)
        assertEquals(listOf(found), music.library.value.playlists.single().uris)
        assertEquals(1, music.library.value.history[found]?.count)
        // The old uri stays retired at the next start.
        assertEquals(listOf(found), LibraryRepository(context, scope, music).apply { load(emptyList()) }.items.value.map { it.uri })
    }

    @Test
    fun playlistsPlaysAndFavouritesAreKeptBetweenStarts() {
        val music = MusicRepository(context)
        // createPlaylist returns the new id, or null for a blank name or one that differs from an
        // existing name only in case.
        val rock = music.createPlaylist("Rock", listOf("a", "b", "c"))!!
        assertNull(music.createPlaylist("rock"))
        assertNull(music.createPlaylist("   "))
        val pop = music.createPlaylist("Pop")!!
        // Renaming to another playlist's name in different case fails, while a new name for rock
        // succeeds.
        assertFalse(music.renamePlaylist(pop, "ROCK"))
        assertTrue(music.renamePlaylist(rock, "Rock e Blues"))
        // The second move targets index 3 in a list of three. The final exact b, a order shows
        // that it neither throws nor adds a song.
        music.moveInPlaylist(rock, 0, 2)
        music.moveInPlaylist(rock, 2, 3)
        music.removeFromPlaylist(rock, "c")
        // pop gets a twice and is then deleted, so only Rock remains.
        music.addToPlaylist(pop, listOf("a", "a"))
        music.deletePlaylist(pop)
        // recordStarted sets a last play without counting it, and recordListened adds to the
        // count. a ends at 2 and b at 0.
        music.recordStarted("a")
        music.recordListened("a")
        music.recordListened("a")
        music.recordStarted("b")
        // Toggling a twice clears it again, so b is the only favourite.
        music.toggleFavorite("b")
        music.toggleFavorite("a")
        music.toggleFavorite("a")

        val expected = music.library.value
        assertEquals(listOf(MusicPlaylist(rock, "Rock e Blues", listOf("b", "a"))), expected.playlists)
        // Saved in the background: a new start reads the same state once the writer has run.
        var again = MusicRepository(context).library.value
        // Saving is not awaited, so this polls every 20 ms for up to five seconds, building a new
        // repository each time.
        val deadline = System.currentTimeMillis() + 5_000
        while (again != expected && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            again = MusicRepository(context).library.value
        }
        assertEquals(expected, again)
        assertEquals(2, again.history["a"]?.count)
        assertEquals(0, again.history["b"]?.count)
        assertTrue(again.history.getValue("b").lastPlayed > 0)
        assertEquals(setOf("b"), again.favorites)
    }
}
