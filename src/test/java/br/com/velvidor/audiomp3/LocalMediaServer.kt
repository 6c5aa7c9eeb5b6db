package br.com.velvidor.audiomp3

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.Executors

/**
 * Serves media files made with ffmpeg's lavfi sources over HTTP on 127.0.0.1, for the tests; with
 * [pauseMs] it sends them 8 KiB at a time with that pause in between, like a slow link.
 */
class LocalMediaServer(private val pauseMs: Long = 0) : AutoCloseable {
    val folder: File = Files.createTempDirectory("media").toFile()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val file = File(folder, exchange.requestURI.path.removePrefix("/"))
            if (!file.isFile) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                val type = when (file.extension) { "mp3" -> "audio/mpeg"; "html" -> "text/html"; else -> "video/mp4" }
                exchange.responseHeaders.add("Content-Type", type)
                exchange.sendResponseHeaders(200, if (exchange.requestMethod == "HEAD") -1 else file.length())
                if (exchange.requestMethod != "HEAD") exchange.responseBody.use { out ->
                    file.inputStream().use { input ->
                        val buffer = ByteArray(8 * 1024)
                        while (true) {
                            val read = input.read(buffer).takeIf { it >= 0 } ?: break
                            out.write(buffer, 0, read)
                            if (pauseMs > 0) Thread.sleep(pauseMs).also { out.flush() }
                        }
                    }
                }
            }
            exchange.close()
        }
        executor = Executors.newCachedThreadPool()
        start()
    }

    fun url(name: String) = "http://127.0.0.1:${server.address.port}/$name"

    /** A tone of [seconds] as MP3 (or, with [video], a 320x240 test picture with the tone as MP4). */
    fun make(name: String, video: Boolean = false, seconds: Int = 3): String {
        val input = if (video) listOf("-f", "lavfi", "-i", "testsrc=size=320x240:rate=15:duration=$seconds")
        else emptyList()
        val process = ProcessBuilder(
            listOf("ffmpeg", "-hide_banner", "-loglevel", "error", "-y") + input +
                listOf("-f", "lavfi", "-i", "sine=frequency=440:duration=$seconds", File(folder, name).absolutePath)
        ).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { output }
        return url(name)
    }

    override fun close() {
        server.stop(0)
        folder.deleteRecursively()
    }
}
