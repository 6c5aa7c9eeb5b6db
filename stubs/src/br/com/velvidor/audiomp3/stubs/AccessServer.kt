/*
 * Stand-in for the access (licence) and billing server that AccessRepository asks, on 127.0.0.1.
 * It reads what the app posts (device credential, e-mail, plan, order, account binding) and always
 * refuses: access "bloqueado", no VIP, no paid order (so no checkout URL), nothing to cancel and no
 * account linked. Point the app at [url] through its access setting.
 */
package br.com.velvidor.audiomp3.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class AccessServer : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val firstSeen = ConcurrentHashMap<String, Long>()

    val url: String get() = "http://127.0.0.1:${server.address.port}/playx/acesso"

    init {
        server.createContext("/playx/acesso", ::answer)
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        exchange.use {
            val token = exchange.requestHeaders.getFirst("X-PlayX-Device-Token")
            if (exchange.requestMethod != "POST" || token.isNullOrBlank()) {
                exchange.sendResponseHeaders(401, -1)
                return
            }
            val request = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            val now = System.currentTimeMillis() / 1_000L
            val deviceId = MessageDigest.getInstance("SHA-256").digest(token.toByteArray())
                .joinToString("") { "%02x".format(it) }.take(16)
            val answer = JSONObject()
                .put("deviceId", deviceId)
                .put("status", "bloqueado")
                .put("firstSeen", firstSeen.getOrPut(deviceId) { now })
                .put("issuedAt", now)
                .put("expiresAt", now)
                .put("refreshAfter", now + 3_600L)
                .put("vipPlan", "nenhum")
                .put("reference", deviceId.take(8).uppercase())
                .put(
                    "checkout",
                    // Unpaid: a plan request gets no checkout URL, a cancellation finds no order.
                    JSONObject()
                        .put("available", true)
                        .put("hasEmail", request.optString("email").isNotBlank())
                        .put("cancelled", false),
                )
            request.optJSONObject("binding")?.let { binding ->
                val validDate = binding.has("transferToken") ||
                    runCatching { LocalDate.parse(binding.optString("birthDate")) }.isSuccess
                answer.put("binding", JSONObject().put("status", if (validDate) "unavailable" else "invalid_date"))
            }
            val bytes = answer.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

    override fun close() = server.stop(0)
}
