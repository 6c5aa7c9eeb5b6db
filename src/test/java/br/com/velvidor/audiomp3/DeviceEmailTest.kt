/*
 * Drives account linking through MainActivity, with a local AccessServer set as the access server
 * and Robolectric's AccountManager and activity shadows acting as the system. The first test
 * answers the account chooser, enters a birth date in the linking dialog and waits for the message
 * the app shows when linking fails. The second test records a linked account that is then no
 * longer confirmed, resets WorkManager so that a fresh AccessRepository enqueues its sync on this
 * test's application, and waits for that unique work to succeed. eventually() polls because the
 * server and the worker run on other threads.
 */
package br.com.velvidor.audiomp3

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import br.com.velvidor.audiomp3.stubs.AccessServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Through MainActivity: linking the device's Google account, and its sync worker. */
@RunWith(RobolectricTestRunner::class)
class DeviceEmailTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = compose.activity.application as AudioApplication
    private val server = AccessServer()

    @After
    fun close() = server.close()

    /**
     * Called from inside each test, after the rule has created the activity, since app is read
     * through compose.activity.
     */
    private fun useStandIn() {
        app.connectTestDevice()
        app.getSharedPreferences(AccessRepository.PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(AccessRepository.KEY_SERVER, server.url).commit()
    }

    /** Waits in real time, letting the main thread run, for what other threads (server, worker) finish. */
    private fun eventually(condition: () -> Boolean) {
        // 300 tries with 100 ms sleeps make up the 30-second limit named in the error.
        repeat(300) {
            compose.waitForIdle()
            if (condition()) return
            Thread.sleep(100)
        }
        throw AssertionError("not reached in 30 s")
    }

    @Test
    fun linkingTheChosenAccountChecksTheDateAndShowsTheServersAnswer() {
        useStandIn()
        val account = Account("pessoa@gmail.com", "com.google")
        shadowOf(AccountManager.get(app)).addAccount(account)
        // The server's refusal is already known, as after the app's refresh on open.
        runBlocking { app.access.check(force = true) }
        compose.onNodeWithTag("tab_SETTINGS").performClick()
        compose.onNodeWithTag("settingsTab").performScrollToNode(hasTestTag("settingsEmail"))
        compose.onNodeWithTag("settingsEmail").performClick()
        // The system's account chooser answers with the device's Google account.
        val chooser = shadowOf(compose.activity).nextStartedActivityForResult
        compose.runOnUiThread {
            shadowOf(compose.activity).receiveResult(
                chooser.intent,
                Activity.RESULT_OK,
                Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name)
                    .putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type),
            )
        }
        compose.onNodeWithText(account.name).assertExists()
        val confirm = compose.onNode(hasText("Vincular") and hasClickAction() and hasAnyAncestor(hasTestTag("playxDialog")))
        // 31/02/1990 is not a real date, so confirming shows the format message instead of a
        // server answer.
        compose.onNodeWithTag("vipBirthDate").performTextInput("31021990")
        confirm.performClick()
        compose.onNodeWithText("Confira a data no formato DD/MM/AAAA.").assertExists()
        compose.onNodeWithTag("vipBirthDate").performTextReplacement("01021990")
        confirm.performClick()
        eventually {
            compose.onAllNodes(hasText("Não foi possível vincular a conta. Confira a conexão e tente novamente."))
                .fetchSemanticsNodes().isNotEmpty()
        }
        // The server did not confirm the link, so the account stays unsynced.
        assertFalse(app.deviceEmail.synced.value)
        compose.onNode(hasText("Cancelar") and hasClickAction() and hasAnyAncestor(hasTestTag("playxDialog"))).performClick()
    }

    @Test
    fun anAccountTheServerNoLongerConfirmsIsAskedAboutOnceByTheWorker() {
        useStandIn()
        // Linked once, then an answer no longer confirms it (as the app takes answers; test code only).
        app.deviceEmail.acknowledge("pessoa@gmail.com", "pessoa@gmail.com", active = true, binding = true)
        app.deviceEmail.acknowledge("pessoa@gmail.com", "", active = false, binding = false)
        // The next start's repository enqueues the sync (on this test's WorkManager: the process-wide
        // one still belongs to an earlier test's application).
        WorkManagerImpl.setDelegate(null)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        AccessRepository(app)
        val work = WorkManager.getInstance(app)
        eventually {
            // singleOrNull keeps the condition false while the unique name holds no work or more
            // than one entry.
            work.getWorkInfosForUniqueWork("playx-email-sync").get().singleOrNull()?.state == WorkInfo.State.SUCCEEDED
        }
        // After the worker's run, the access state shows the server's refusal.
        assertEquals(true, app.access.state.value.blocked)
    }
}
