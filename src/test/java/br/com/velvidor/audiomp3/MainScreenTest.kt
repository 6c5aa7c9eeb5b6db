/*
 * Drives MainActivity under Robolectric through the Compose test rule, and checks the screen
 * against MainViewModel state and the shared objects on AudioApplication (access, repository).
 * Each test gets a fresh activity from the rule. After a click, waitForIdle or waitUntil lets
 * recomposition and coroutines settle before a node found by tag or text is checked, or the view
 * model's state value is read. The theme test finishes the rule's activity and launches another,
 * so what it reads there must come from saved settings.
 */
package br.com.velvidor.audiomp3

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start screen, the theme and version, and the engine update, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Resolved on every read, so it follows compose.activity; ViewModelProvider gives back the
     * same instance for the same activity, so the test sees the state the screen renders.
     */
    private val model get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]
    private val app get() = compose.activity.application as AudioApplication

    @Test
    fun opensOnDownloadAndReachesEveryTab() {
        // A fresh start lands on the download tab, with the engine status shown there.
        compose.onNodeWithTag("tab_DOWNLOAD").assertIsSelected()
        compose.onNodeWithTag("engineStatus").assertExists()
        // The list ends on DOWNLOAD, so the starting tab is also reached by a click and the loop
        // leaves the screen where it began.
        for (tab in listOf(AppTab.SETTINGS, AppTab.LIBRARY, AppTab.QUEUE, AppTab.DOWNLOAD)) {
            compose.onNodeWithTag("tab_${tab.name}").performClick()
            compose.waitForIdle()
            compose.onNodeWithTag("tab_${tab.name}").assertIsSelected()
            // The selected tab node and the model's tab must agree after every switch.
            assertEquals(tab, model.state.value.tab)
            // The pager shows the settings page only on its own tab.
            val settings = compose.onNodeWithTag("settingsTab")
            if (tab == AppTab.SETTINGS) settings.assertExists() else settings.assertDoesNotExist()
        }
    }

    @Test
    fun blockedAccessShowsSupportAndItsMessageDismisses() {
        // No access answer has been taken yet, so the support block is absent.
        compose.onNodeWithTag("accessSupport").assertDoesNotExist()
        // The server's refusal, as the app takes it from an answer (test code only).
        val now = System.currentTimeMillis() / 1000
        compose.runOnUiThread {
            // The times are epoch seconds: expiry one day (86 400 s) after now, refresh one hour
            // (3 600 s) after; only the "bloqueado" status and the message matter to what follows.
            app.access.accept(
                JSONObject().put("deviceId", "test").put("status", "bloqueado").put("firstSeen", now)
                    .put("expiresAt", now + 86_400).put("issuedAt", now).put("refreshAfter", now + 3_600)
                    .put("message", "Acesso bloqueado para este aparelho."),
            )
        }
        compose.waitForIdle()
        // The blocked status brings up the support block with its phone text and the server's own
        // message.
        compose.onNodeWithTag("accessSupport").assertExists()
        compose.onNodeWithText("(55) 5550-0100").assertExists()
        compose.onNodeWithText("Acesso bloqueado para este aparelho.").assertExists()
        // Dismissing removes the banner and also sets the model's message back to null.
        compose.onNodeWithTag("dismissMessage").performClick()
        compose.waitForIdle()
        compose.onNodeWithTag("messageBanner").assertDoesNotExist()
        assertEquals(null, model.state.value.message)
    }

    @Test
    fun darkThemeAndVersionOnSettingsPersistOverARestart() {
        compose.onNodeWithTag("tab_SETTINGS").performClick()
        // The settings page scrolls, so each label is brought into view before its nodes are used;
        // the version text is built from BuildConfig.VERSION_NAME.
        compose.onNodeWithTag("settingsTab").performScrollToNode(hasText("Versão ${BuildConfig.VERSION_NAME}"))
        compose.onNodeWithTag("settingsTab").performScrollToNode(hasText("Tema escuro"))
        // The switch must start off, so the test assumes the light theme on a fresh install.
        compose.onNodeWithTag("darkThemeSwitch").assertIsOff().performClick()
        compose.waitForIdle()
        compose.onNodeWithTag("darkThemeSwitch").assertIsOn()
        assertTrue(model.state.value.darkTheme)
        // Theme buttons write their labels in the content colour their gradient was made to contrast with.
        for (dark in listOf(false, true)) {
            // 4.5 is the WCAG contrast ratio for normal-size text; every gradient colour is
            // checked against the content colour, for both the light and the dark scheme.
            val paint = ThemeButtonPaint(themeActionColors(null, audioColorScheme(dark, null).primary))
            paint.colors.forEach { assertTrue(themeContrast(paint.content, it) >= 4.5f) }
        }
        // A new start reads the saved choice: a new activity with its own view model.
        compose.activity.finish()
        // use closes the scenario at the end; the new activity has its own view model store, so
        // darkTheme being true there shows the choice was saved.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                assertTrue(ViewModelProvider(activity)[MainViewModel::class.java].state.value.darkTheme)
            }
        }
    }

    @Test
    fun engineUpdateReportsItsResult() {
        // The first start runs the initial update and marks it done.
        compose.waitUntil(60_000) { app.repository.engineStatus.value.ready }
        // The marker file in noBackupFilesDir shows the initial update was recorded.
        assertTrue(File(app.noBackupFilesDir, "download-engine-updated").isFile)
        compose.onNodeWithTag("tab_SETTINGS").performClick()
        compose.onNodeWithTag("updateEngine").performClick()
        // The flag is already true right after the click, before any waiting.
        assertTrue(model.state.value.updating)
        compose.waitUntil(60_000) { !model.state.value.updating }
        val message = model.state.value.message
        // Either outcome passes, since whether there is a newer engine depends on when the test
        // runs; the message is the assertion text, so a failure prints it.
        assertTrue(message, message in listOf("Motor atualizado com sucesso.", "O motor já está atualizado."))
        // The check above already showed the message is one of the two strings, so it is not null
        // here.
        compose.onNodeWithText(message!!).assertExists()
    }
}
