/*
 * Stand-in for the app's update host, on 127.0.0.1: serves versao.json announcing [apk] as version
 * [versionCode] with the SHA-256 the caller gives (the file's own by default), and the APK itself
 * under the same address. Point the app at [address] through its update setting.
 */
package br.com.velvidor.audiomp3.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.json.JSONObject

class UpdateServer(
    private val apk: File,
    private val versionCode: Long,
    private val versionName: String = "1.1.0",
    private val sha256: String = MessageDigest.getInstance("SHA-256").digest(apk.readBytes())
        .joinToString("") { "%02x".format(it) },
) : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val address: String get() = "http://127.0.0.1:${server.address.port}/playx/update/"

    init {
        server.createContext("/playx/update/", ::answer)
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        exchange.use {
            val apkName = "playx-$versionCode.apk"
            val bytes = when (exchange.requestURI.path.substringAfterLast('/')) {
                "versao.json" -> JSONObject()
                    .put("versionCode", versionCode)
                    .put("versionName", versionName)
                    .put("apkUrl", address + apkName)
                    .put("sizeBytes", apk.length())
                    .put("sha256", sha256)
                    .toString().toByteArray()
                apkName -> apk.readBytes()
                else -> null
            }
            if (bytes == null || exchange.requestMethod != "GET") {
                exchange.sendResponseHeaders(404, -1)
                return
            }
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

    override fun close() = server.stop(0)
}
