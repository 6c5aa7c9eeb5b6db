/*
 * Exercises AccessRepository on the app against a local AccessServer whose address is written into
 * the repository's preferences before each test. Each test drives check(), accept() or the
 * checkout and linking calls on app.access and then reads the state it publishes. One test builds
 * a second AccessRepository on the same preferences to see what a later start would load. The
 * server is closed after each test, and some tests close it early so it cannot be reached.
 */
package br.com.velvidor.audiomp3

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import br.com.velvidor.audiomp3.stubs.AccessServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The licence check through AccessRepository against the refusing stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AccessRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<AudioApplication>()
    private val server = AccessServer()
    /**
     * Seconds since the epoch, the unit the grants below use for issuedAt and expiresAt.
     */
    private val now = System.currentTimeMillis() / 1_000L

    @Before
    fun useStandIn() {
        app.connectTestDevice()
        // commit() writes synchronously, so the server address is stored before any test step
        // reads it.
        app.getSharedPreferences(AccessRepository.PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(AccessRepository.KEY_SERVER, server.url).commit()
    }

    @After
    fun close() = server.close()

    /** A server answer as the app takes it (test code only). */
    private fun answer(status: String, issuedAt: Long, expiresAt: Long) = JSONObject()
        .put("deviceId", "test").put("status", status).put("firstSeen", issuedAt)
        .put("issuedAt", issuedAt).put("expiresAt", expiresAt).put("refreshAfter", issuedAt + 3_600)

    @Test
    fun refreshIsRefusedAndTheRefusalIsKeptForTheNextStart() = runBlocking {
        assertFalse(app.access.state.value.ready)
        assertFalse(app.access.check())
        val refused = app.access.state.value
        // Being ready and blocked but neither allowed nor unavailable means the server answered
        // and refused, rather than failing to answer.
        assertTrue(refused.ready && refused.blocked && !refused.allowed && !refused.unavailable)
        assertTrue(refused.reference.isNotEmpty())
        // The next start reads the kept grant; a blocked grant waits for refreshAfter before asking again.
        server.close()
        val next = AccessRepository(app)
        // Comparing the whole state shows the new repository restored what the first one kept,
        // with the server already closed.
        assertEquals(refused, next.state.value)
        assertFalse(next.check())
        assertFalse(next.state.value.unavailable)
    }

    @Test
    fun unreachableServerLeavesTheKeptGrantUntilItExpires() = runBlocking {
        server.close()
        // Issued over a day ago, so the grant needs the server, which does not answer.
        app.access.accept(answer("liberado", issuedAt = now - 90_000, expiresAt = now + 3_600))
        // With the server down, a grant that has not yet expired still allows access, and the
        // state marks the server as unavailable.
        assertTrue(app.access.check())
        assertTrue(app.access.state.value.unavailable)
        // The same grant with expiresAt one second in the past: an unreachable server no longer
        // keeps access open.
        app.access.accept(answer("liberado", issuedAt = now - 90_000, expiresAt = now - 1))
        assertFalse(app.access.check())
        assertFalse(app.access.state.value.allowed)
    }

    @Test
    fun checkoutIsUnpaidAndNothingIsCancelledOrLinked() = runBlocking {
        // Without a linked account no order is even asked for.
        assertEquals(VipCheckoutLaunch(error = "unavailable"), app.access.createCheckoutFor(VipPlan.ANNUAL))
        app.deviceEmail.acknowledge("pessoa@example.com", "pessoa@example.com", active = true, binding = true)
        assertEquals(VipCheckoutLaunch(), app.access.createCheckoutFor(VipPlan.ANNUAL))
        assertFalse(app.access.cancelCheckoutIfPending("pedido-1"))
        assertEquals("unavailable", app.access.bindVipAccount("pessoa@example.com", "1990-02-01", null).status)
        // February 31 is refused as invalid_date while a real date gets unavailable, so the date
        // is judged separately from the server's answer.
        assertEquals("invalid_date", app.access.bindVipAccount("pessoa@example.com", "1990-02-31", null).status)
        assertFalse(app.deviceEmail.synced.value)
        assertFalse(app.access.state.value.vipActive)
    }
}
