/*
 * Exercises the VIP panel through MainActivity. Each test either points the access setting at a
 * local AccessServer or feeds access answers straight into app.access, then moves through the
 * settings or download tab and checks the panel's text and the access state. answer builds a JSON
 * answer with times relative to now, and take applies it on the UI thread. useStandIn gives the
 * device network and storage and stores the server url before the test triggers any request. After
 * each test the server is closed and any open dialog is dismissed.
 */
package br.com.velvidor.audiomp3

import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import br.com.velvidor.audiomp3.stubs.AccessServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Through MainActivity: the VIP panel, the access refresh, buying and the return from payment. */
@RunWith(RobolectricTestRunner::class)
class VipAccessTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = compose.activity.application as AudioApplication
    /**
     * Each test instance gets its own server, which close() shuts down.
     */
    private val server = AccessServer()
    /**
     * Seconds since the epoch, the unit used by the answer's time fields.
     */
    private val now = System.currentTimeMillis() / 1_000L

    @After
    fun close() {
        server.close()
        // An open panel is a window of its own that would outlive this activity into the next test.
        val close = compose.onAllNodes(hasContentDescription("Fechar") and hasAnyAncestor(isDialog()))
        // Clicks only the first Fechar found inside a dialog, and does nothing when no dialog is
        // open.
        if (close.fetchSemanticsNodes().isNotEmpty()) close[0].performClick()
        compose.waitForIdle()
    }

    private fun useStandIn() {
        app.connectTestDevice()
        // commit writes synchronously, so the url is stored before the test triggers the next
        // access request.
        app.getSharedPreferences(AccessRepository.PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(AccessRepository.KEY_SERVER, server.url).commit()
    }

    /** A server answer, as the app takes it (test code only). */
    private fun answer(status: String) = JSONObject().put("deviceId", "test").put("status", status)
        .put("firstSeen", now).put("issuedAt", now).put("expiresAt", now + 86_400).put("refreshAfter", now + 3_600)

    private fun take(answer: JSONObject) {
        // accept runs on the UI thread, and waitForIdle lets the screen recompose before the
        // assertions.
        compose.runOnUiThread { app.access.accept(answer) }
        compose.waitForIdle()
    }

    private fun openVipFromSettings() {
        compose.onNodeWithTag("tab_SETTINGS").performClick()
        compose.onNodeWithTag("settingsTab").performScrollToNode(hasTestTag("settingsVip"))
        compose.onNodeWithTag("settingsVip").performClick()
        compose.onNodeWithTag("vipPlans").assertExists()
    }

    /**
     * Polls for up to 10 s, because the text only appears after an asynchronous answer.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun refreshFromTheVipPanelIsRefusedByTheServer() {
        useStandIn()
        openVipFromSettings()
        // The refresh asks the server, which refuses this device. The state turns blocked, and the
        // panel shows the blocked label and the device reference.
        compose.onNodeWithTag("refreshVip").performScrollTo().performClick()
        compose.waitUntil(10_000) { app.access.state.value.blocked }
        compose.onNode(hasText("ACESSO BLOQUEADO") and hasAnyAncestor(hasTestTag("vipPlans"))).assertExists()
        compose.onNodeWithText("Referência do aparelho ${app.access.state.value.reference}").assertExists()
    }

    @Test
    fun buyingAnnualFromTheLockedChoiceGetsTheUnpaidServersError() {
        useStandIn()
        // An account linked and purchases offered, as the app takes them from answers (test code only).
        compose.runOnUiThread {
            app.deviceEmail.acknowledge("pessoa@example.com", "pessoa@example.com", active = true, binding = true)
        }
        // checkout.available and hasEmail are set so the annual plan goes on to open payment.
        // Against the local server that fails and ends in the error text checked below.
        take(answer("liberado").put("checkout", JSONObject().put("available", true).put("hasEmail", true)))
        compose.onNodeWithTag("downloadTab").performScrollToNode(hasTestTag("bitrate-320"))
        // Choosing 320 without VIP opens the VIP panel instead of applying the bitrate.
        compose.onNodeWithTag("bitrate-320").performClick()
        compose.onNodeWithTag("vipPlans").assertExists()
        compose.onNodeWithTag("vipAnnualPlan").performScrollTo().performClick()
        waitForText("Não foi possível abrir o pagamento. Tente novamente.")
    }

    @Test
    fun activeVipShowsThePlanAndOpensTheLockedChoice() {
        // No server is involved: the answer alone marks the device VIP with the annual plan. As a
        // result 320 is accepted, and the panel shows membership.
        take(
            answer("liberado").put("deviceAuthenticated", true).put("vipGranted", true).put("vipPlan", "anual")
                .put("vipExpiresAt", now + 30 * 86_400).put("vipValidUntil", now + 86_400).put("vipPaid", true),
        )
        compose.onNodeWithTag("downloadTab").performScrollToNode(hasTestTag("bitrate-320"))
        compose.onNodeWithTag("bitrate-320").performClick()
        compose.waitForIdle()
        assertEquals(320, ViewModelProvider(compose.activity)[MainViewModel::class.java].state.value.options.bitrate)
        openVipFromSettings()
        compose.onNode(hasText("MEMBRO PLAYX VIP") and hasAnyAncestor(hasTestTag("vipPlans"))).assertExists()
        // vipExpiresAt is now plus 30 days, so the panel reads Faltam 30 dias.
        compose.onNode(hasText("Faltam 30 dias", substring = true) and hasAnyAncestor(hasTestTag("vipPlans"))).assertExists()
    }

    @Test
    fun returningFromTheCheckoutReopensThePanelAndAsksTheServer() {
        useStandIn()
        // What the app records when the checkout page opened (the stand-in never gives one).
        app.access.awaitingPayment = true
        // Moving to STARTED and then RESUMED replays the return to the activity. The panel reopens
        // and the server is asked again, and its refusal blocks access.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithTag("vipPlans").assertExists()
        compose.waitUntil(10_000) { app.access.state.value.blocked }
    }
}
