/*
 * Requests a VIP checkout for a plan and turns the backend reply into a VipCheckoutLaunch holding
 * an openable URL or an error code. Connectivity is checked before taking the repository mutex,
 * and the sync check, fetch and parsing run inside it. Every failure except coroutine cancellation
 * becomes a result.
 */
package br.com.velvidor.audiomp3

import java.io.InterruptedIOException
import java.net.URI
import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.withLock

internal suspend fun AccessRepository.createCheckoutFor(plan: VipPlan): VipCheckoutLaunch {
    if (!connectivity.hasInternet()) return VipCheckoutLaunch(error = "offline")
    return mutex.withLock {
        if (!deviceEmail.synced.value) return@withLock VipCheckoutLaunch(error = "unavailable")
        val entitlement = try {
            fetch(plan = plan)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: InternetUnavailableException) {
            return@withLock VipCheckoutLaunch(error = "offline")
        } catch (e: InterruptedIOException) {
            return@withLock VipCheckoutLaunch(error = "timeout")
        } catch (e: Exception) {
            // Any other fetch failure yields a launch built with VipCheckoutLaunch's default
            // arguments.
            return@withLock VipCheckoutLaunch()
        }
        try {
            val checkout = entitlement.optJSONObject("checkout")
            val url = checkout?.optString("url").orEmpty()
            // A missing or blank url gives a null uri. A malformed one makes URI throw, and the
            // generic catch turns that into a default launch.
            val uri = url.takeIf { it.isNotBlank() }?.let(::URI)
            // Only HTTPS links to known Mercado Pago hosts, without credentials or an explicit port, are opened.
            val validUrl = uri != null &&
                uri.scheme == "https" &&
                uri.host in setOf(
                    "www.mercadopago.com.br",
                    "mercadopago.com.br",
                    "www.mercadopago.com",
                    "sandbox.mercadopago.com.br",
                    "sandbox.mercadopago.com"
                ) &&
                uri.userInfo == null &&
                uri.port == -1
            // A url that fails validation is dropped, but the checkout's error string still passes
            // through, and is empty when absent.
            VipCheckoutLaunch(url.takeIf { validUrl }, checkout?.optString("error").orEmpty())
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: InternetUnavailableException) {
            VipCheckoutLaunch(error = "offline")
        } catch (e: InterruptedIOException) {
            VipCheckoutLaunch(error = "timeout")
        } catch (e: Exception) {
            VipCheckoutLaunch()
        }
    }
}
