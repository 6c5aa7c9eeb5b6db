/*
 * Drives the library tab of MainActivity under Robolectric on a tall 420 by 1400 dp screen. It
 * works over two MP3s and one MP4 that the app's LibraryRepository adds before each test. One rule
 * starts PlaybackService and registers its binder ahead of the activity, so the player connects as
 * it would on a device. TestFilesProvider serves the files from a temporary folder. Helpers find
 * rows by their library-item tag, read the list order from the semantics tree, switch views and
 * open row menus. Checks go to the screen, to app.library and app.music, and to the player's
 * queue, with waits where work runs off the main thread.
 */
package br.com.velvidor.audiomp3

import android.app.Activity
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaSessionService
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/** The LIBRARY tab through MainActivity, over files added with LibraryRepository.add. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h1400dp")
class LibraryTabTest {
    /**
     * Order 0, so the folder exists before the service and activity rules run.
     */
    @get:Rule(order = 0)
    val temp = TemporaryFolder()

    /** The player's service exists before MainActivity opens, bound as the system would. */
    @get:Rule(order = 1)
    val service = object : ExternalResource() {
        // Kept so after() can destroy the same service that before() created.
        private lateinit var controller: ServiceController<PlaybackService>

        override fun before() {
            val app = RuntimeEnvironment.getApplication()
            controller = Robolectric.buildService(PlaybackService::class.java)
            val service = controller.create().get()
            // Binding to PlaybackService now returns this service's binder for the session
            // interface, as a bind through the system would.
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, PlaybackService::class.java),
                service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
            )
        }

        // Its media session is released for the next test.
        override fun after() {
            // runCatching stops an error during teardown from failing a test that has already
            // passed.
            runCatching { controller.destroy() }
        }
    }

    /**
     * Order 2, after the binding is registered, so the activity finds the player's service when it
     * starts.
     */
    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<MainActivity>()

    private val playback get() = ViewModelProvider(compose.activity)[PlaybackViewModel::class.java]
    private val app get() = compose.activity.application as AudioApplication
    /**
     * The uris of the three files added in twoSongsAndAVideo, as strings.
     */
    private lateinit var alfa: String
    private lateinit var beta: String
    private lateinit var clipe: String

    @Before
    fun twoSongsAndAVideo() {
        TestFilesProvider.install(temp.root)
        // The start's own load runs first, so it cannot replace what the test adds.
        compose.waitUntil(30_000) { app.library.loaded.value }
        // Writes the file and adds it as a download with the given artist. runBlocking makes each
        // add finish before the tab opens.
        fun add(name: String, title: String, artist: String, format: MediaFormat = MediaFormat.MP3): String {
            val uri = TestFilesProvider.write(name)
            runBlocking { app.library.add(DownloadItem(video = Video(name, title, artist, 60.0, null), options = MediaOptions(format)), uri, name) }
            return uri.toString()
        }
        // They are added as alfa, beta, clipe, so newest first lists clipe, beta, alfa.
        alfa = add("alfa.mp3", "Alfa", "Ana")
        beta = add("beta.mp3", "Beta", "Bruno")
        clipe = add("clipe.mp4", "Clipe", "Ana", MediaFormat.MP4)
        compose.onNodeWithTag("tab_LIBRARY").performClick()
        compose.waitForIdle()
    }

    private fun row(uri: String): SemanticsNodeInteraction {
        // The row is scrolled into view first so its node is composed before it is looked up.
        compose.onNodeWithTag("libraryList").performScrollToNode(hasTestTag("library-item-$uri"))
        return compose.onNodeWithTag("library-item-$uri")
    }

    /** The uris of the rows on screen, in list order. */
    private fun shown(): List<String> = compose.onAllNodes(SemanticsMatcher("library row") {
        // A node is a row only if its test tag starts with library-item-, and the rest of the tag
        // is the uri.
        it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("library-item-") == true
    }).fetchSemanticsNodes().map { it.config[SemanticsProperties.TestTag].removePrefix("library-item-") }

    /** The list is worked out off the main thread, so the rows are awaited. */
    private fun expect(uris: List<String>) {
        // A timeout is swallowed so that the assertion below reports the list actually shown.
        runCatching { compose.waitUntil(10_000) { shown() == uris } }
        assertEquals(uris, shown())
    }

    private fun text(value: String): SemanticsNodeInteraction {
        // Only nodes under the list count, so the same text elsewhere on screen is not matched.
        val inList = hasText(value) and hasAnyAncestor(hasTestTag("libraryList"))
        compose.waitUntil(10_000) { compose.onAllNodes(inList).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNode(inList)
    }

    /** The system's document picker that the screen opened (past the start's permission request). */
    private fun picker() = generateSequence { shadowOf(compose.activity).nextStartedActivityForResult }
        .first { it.intent.action == Intent.ACTION_OPEN_DOCUMENT }

    private fun view(index: Int) {
        // Views are chosen by index. In these tests 1 is favourites, 2 playlists, 4 most played, 5
        // artists and 7 folders.
        compose.onNodeWithTag("libraryCategorySelector").performClick()
        compose.onNodeWithTag("library-category-$index").performClick()
        compose.waitForIdle()
    }

    private fun menu(uri: String, action: String) {
        // The row is scrolled into view first so its menu button exists.
        row(uri)
        compose.onNodeWithTag("library-menu-$uri").performClick()
        compose.onNodeWithText(action).performClick()
        compose.waitForIdle()
    }

    @Test
    fun browsesByArtistAndFolderFiltersVideoSearchesAndSortsByName() {
        // A download that the library does not know yet is found by the scan of Downloads/PlayX.
        val store = TestMediaStore.install()
        val delta = app.contentResolver.insert(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, "delta.mp3")
                put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/PlayX/")
            },
        )!!
        store.file(delta).writeBytes(ByteArray(2048))
        runBlocking { app.library.refresh(force = true) }
        // The scan adds delta after the three added items, which keep their newest-first order.
        expect(listOf(clipe, beta, alfa, delta.toString()))
        // Filter 2 shows the video alone.
        compose.onNodeWithTag("libraryFilter2").performClick()
        compose.waitForIdle()
        expect(listOf(clipe))
        // Back to filter 0 before searching, so every format is searched.
        compose.onNodeWithTag("libraryFilter0").performClick()
        compose.onNodeWithTag("librarySearch").performTextInput("bet")
        // The search waits for typing to pause.
        compose.mainClock.advanceTimeBy(300)
        expect(listOf(beta))
        compose.onNodeWithContentDescription("Limpar busca").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Ordenar").performClick()
        compose.onNodeWithText("Nome").performClick()
        compose.waitForIdle()
        // Sorted by name: alfa, beta, clipe, delta.
        expect(listOf(alfa, beta, clipe, delta.toString()))

        view(5)
        text("Bruno").assertExists()
        // Ana's group holds alfa and clipe. A set is compared because the order inside the group
        // is not checked.
        text("Ana").performClick()
        compose.waitForIdle()
        compose.waitUntil(10_000) { shown().toSet() == setOf(alfa, clipe) }
        compose.onNodeWithContentDescription("Voltar").performClick()
        compose.waitForIdle()
        // The app's downloads and the scanned file share one folder.
        view(7)
        text("Download/PlayX").performClick()
        compose.waitForIdle()
        compose.waitUntil(10_000) { shown().size == 4 }
    }

    @Test
    fun playsSharesDeletesFromTheMenuAndTheQueueAddsSelectedToANewPlaylistAndDeletesAfterConfirming() {
        // Tapping a row starts it in the player.
        row(beta).performClick()
        compose.waitForIdle()
        assertEquals(beta, playback.state.value.current?.uri)

        // Share opens a chooser around a send intent whose stream is the row's uri.
        menu(alfa, "Compartilhar")
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        assertEquals(Uri.parse(alfa), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        // The row's menu asks first; the deleted file leaves the player's queue too.
        fun queue() = playback.controller.value?.let { player -> List(player.mediaItemCount) { player.getMediaItemAt(it).mediaId } }
        // The check waits for the queue to hold beta then alfa, so the delete's effect on it can
        // be seen.
        compose.waitUntil(10_000) { queue() == listOf(beta, alfa) }
        menu(alfa, "Excluir arquivo")
        // The file stays until the dialog is confirmed.
        assertTrue(File(temp.root, "alfa.mp3").exists())
        compose.onNodeWithText("Excluir arquivos?").assertExists()
        compose.onNodeWithText("Excluir").performClick()
        compose.waitUntil(10_000) { queue() == listOf(beta) }
        assertFalse(File(temp.root, "alfa.mp3").exists())

        // A long press starts selection with beta, and a tap then adds clipe.
        row(beta).performTouchInput { longClick() }
        row(clipe).performClick()
        compose.waitForIdle()
        compose.onNodeWithTag("addSelectedToPlaylist").performClick()
        compose.onNodeWithText("Nova playlist").performClick()
        compose.onNodeWithText("Nome da playlist").performTextInput("Viagem")
        compose.onNodeWithText("Salvar").performClick()
        compose.waitForIdle()
        // single() also checks that the new playlist is the only one.
        val playlist = app.music.library.value.playlists.single()
        assertEquals("Viagem" to setOf(beta, clipe), playlist.name to playlist.uris.toSet())

        compose.onNodeWithContentDescription("Excluir selecionadas").performClick()
        compose.onNodeWithText("Excluir").performClick()
        // Deleting the selection empties the library and the folder, and leaves the playlist with
        // no uris.
        compose.waitUntil(10_000) { app.library.items.value.isEmpty() }
        assertFalse(File(temp.root, "beta.mp3").exists())
        assertFalse(File(temp.root, "clipe.mp4").exists())
        expect(emptyList())
        assertTrue(app.music.library.value.playlists.single().uris.isEmpty())
    }

    @Test
    fun aPlaylistIsOpenedReorderedRenamedAndEmptied() {
        // The returned id is used to find the playlist again after the rename.
        val id = app.music.createPlaylist("Estrada", listOf(alfa, beta))!!
        view(2)
        text("Estrada").performClick()
        compose.waitForIdle()
        expect(listOf(alfa, beta))
        menu(alfa, "Mover para baixo na playlist")
        // Moving alfa down swaps it with beta in the saved order, and the screen follows.
        assertEquals(listOf(beta, alfa), app.music.library.value.playlists.single().uris)
        expect(listOf(beta, alfa))

        compose.onNodeWithContentDescription("Ações da playlist").performClick()
        compose.onNodeWithText("Renomear").performClick()
        compose.onNodeWithText("Nome da playlist").performTextReplacement("Estrada 2")
        compose.onNodeWithText("Salvar").performClick()
        compose.waitForIdle()
        assertEquals("Estrada 2", app.music.library.value.playlists.single { it.id == id }.name)

        // An audio file picked on the device joins the library and the open playlist.
        compose.onNodeWithContentDescription("Importar áudio").performClick()
        compose.waitForIdle()
        val activity = shadowOf(compose.activity)
        val request = picker()
        val gama = TestFilesProvider.write("gama.mp3")
        // Only read permission is granted. The import titles the item from the file name without
        // its extension.
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(gama).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        compose.waitUntil(10_000) { gama.toString() in app.music.library.value.playlists.single().uris }
        assertEquals("gama", app.library.items.value.single { it.uri == gama.toString() }.title)

        menu(beta, "Remover da playlist")
        // Removing beta leaves alfa and then gama, which the import put at the end.
        expect(listOf(alfa, gama.toString()))
        assertEquals(listOf(alfa, gama.toString()), app.music.library.value.playlists.single().uris)
    }

    @Test
    fun aMissingFileIsLocatedAgainAndFavouritesAndMostPlayedListTheirSongs() {
        // The file is deleted on disk and a forced refresh follows, so alfa's row shows as
        // Indisponível.
        File(temp.root, "alfa.mp3").delete()
        runBlocking { app.library.refresh(force = true) }
        compose.waitForIdle()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Indisponível").fetchSemanticsNodes().isNotEmpty() }
        menu(alfa, "Localizar arquivo")
        val activity = shadowOf(compose.activity)
        val request = picker()
        val copy = TestFilesProvider.write("alfa-copia.mp3")
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(copy).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        // The item now lives under the copy's uri and is available again.
        compose.waitUntil(10_000) { app.library.items.value.any { it.uri == copy.toString() && it.available } }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Indisponível").fetchSemanticsNodes().isEmpty() }

        // The row's heart marks a favourite; the player's count of a play feeds "Mais tocadas".
        row(beta)
        // The heart is matched inside beta's row so no other row's heart is clicked.
        compose.onNode(hasContentDescription("Favorito") and hasAnyAncestor(hasTestTag("library-item-$beta"))).performClick()
        // This gives clipe a count of one, the only counted play in the test.
        compose.runOnUiThread { app.music.recordListened(clipe) }
        view(1)
        // Favourites list only beta.
        expect(listOf(beta))
        view(4)
        // Most played lists only clipe, because beta was never counted.
        expect(listOf(clipe))
    }
}
