/*
 * Drives the queue tab end to end under Robolectric. A PlaybackService is created and registered
 * for binding before MainActivity starts. Downloads are then written into the app's repository,
 * and their cards are checked through status, cancel, retry, details, removal, playback and
 * clearing finished items. The rule order matters: view models first, then the bound service, then
 * the compose rule that launches the activity, so the activity finds the service when it opens.
 * Helpers read state straight from the repository and the PlaybackViewModel, and find cards by
 * scrolling queueTab to their download-<id> tag.
 */
package br.com.velvidor.audiomp3

import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaSessionService
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The QUEUE tab through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class QueueTabTest {
    /**
     * This is the outermost rule, so it is applied before the service and the activity rules.
     */
    @get:Rule(order = 0)
    val viewModels = FreshViewModelFactory()

    /** The player's service exists before MainActivity opens, bound as the system would. */
    @get:Rule(order = 1)
    val service = object : ExternalResource() {
        override fun before() {
            val app = RuntimeEnvironment.getApplication()
            // The binder that onBind returns for the media session interface is what bindService
            // will hand the activity for this component.
            val service = Robolectric.buildService(PlaybackService::class.java).create().get()
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, PlaybackService::class.java),
                service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
            )
        }
    }

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * These are getters because compose.activity exists only after the rule has launched it; each
     * read fetches the activity-scoped instance.
     */
    private val model get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]
    private val playback get() = ViewModelProvider(compose.activity)[PlaybackViewModel::class.java]
    private val app get() = compose.activity.application as AudioApplication

    @Test
    fun cardsFollowTheirDownloadsAndAreCancelledRetriedRemovedClearedAndPlayed() {
        allowAccess(app, compose)
        compose.onNodeWithTag("tab_QUEUE").performClick()
        compose.onNodeWithText("Fila vazia").assertExists()

        // Queued as the download tab does, with the progress the service reports.
        val videos = listOf("a", "b", "c").map { Video(it, "Faixa $it", "Canal", 60.0, null, sourceUrl = "http://127.0.0.1/$it.mp3") }
        val output = "content://media/external/downloads/7"
        // Repository writes run on the UI thread. Item a stays DOWNLOADING at 40%, b is left as
        // enqueued, and c is COMPLETED with the output uri that play-c later hands to the player.
        compose.runOnUiThread {
            app.repository.enqueue(videos, MediaOptions(), null, null)
            // The destructuring relies on the items being listed in enqueue order, so the ids map
            // to a, b and c.
            val (a, _, c) = app.repository.items.value.map { it.id }
            app.repository.update(a) { it.copy(state = DownloadState.DOWNLOADING, percent = 40f, detail = "Baixando o arquivo…") }
            app.repository.update(c) { it.copy(state = DownloadState.COMPLETED, percent = 100f, detail = "Concluído", outputUri = output) }
        }
        card("a")
        compose.onNodeWithTag("status-a").assert(hasText("Baixando o arquivo…"))
        action("b", "Cancelar download").performClick()
        compose.waitForIdle()
        assertEquals(DownloadState.CANCELLED, state("b"))
        // cancelAll cancels the one item still running, a. With nothing running, the button is no
        // longer shown.
        header().onNodeWithTag("cancelAll").performClick()
        compose.waitForIdle()
        assertEquals(DownloadState.CANCELLED, state("a"))
        header().onNodeWithTag("cancelAll").assertDoesNotExist()

        action("b", "Opções do download").performClick()
        compose.onNodeWithText("Tentar novamente").performClick()
        // Retry completes asynchronously, hence waiting up to 30 s for b to return to WAITING.
        compose.waitUntil(30_000) { state("b") == DownloadState.WAITING }

        action("a", "Opções do download").performClick()
        compose.onNodeWithText("Detalhes").performClick()
        compose.onNodeWithText("Situação: Download cancelado", substring = true).assertExists()
        compose.onNodeWithText("Fechar").performClick()
        action("a", "Opções do download").performClick()
        // Removing a leaves b and c in the repository, in that order.
        compose.onNodeWithText("Remover da fila").performClick()
        compose.waitForIdle()
        assertEquals(listOf("b", "c"), app.repository.items.value.map { it.video.id })

        // A finished item plays through the player.
        card("c")
        compose.onNodeWithTag("play-c").performClick()
        compose.waitForIdle()
        assertEquals(output, playback.state.value.current?.uri)
        // Collapses the player opened by play-c before going back to the queue list.
        compose.runOnUiThread { playback.expand(false) }

        // clearFinished drops the completed item c and keeps the waiting item b.
        header().onNodeWithTag("clearFinished").performClick()
        compose.waitForIdle()
        assertEquals(listOf("b"), app.repository.items.value.map { it.video.id })
    }

    private fun state(video: String) = app.repository.items.value.single { it.video.id == video }.state

    /**
     * Scrolls the list to its header and returns the rule itself, so callers then search the whole
     * tree for the header's buttons.
     */
    private fun header() = compose.onNodeWithTag("queueTab").performScrollToNode(hasTestTag("queueHeader")).let { compose }

    private fun card(video: String) = compose.onNodeWithTag("queueTab").performScrollToNode(hasTestTag("download-$video"))

    /**
     * Every card has buttons with the same descriptions, so the match is restricted to nodes
     * inside that video's card.
     */
    private fun action(video: String, description: String) = card(video).let {
        compose.onNode(hasContentDescription(description) and hasAnyAncestor(hasTestTag("download-$video")))
    }
}
