// Stand-in for youtubedl-android's YoutubeDL (com.yausername:youtubedl-android), whose AAR bundles Android-only
// Python and yt-dlp builds. This one runs Debian's `yt-dlp` from the PATH with the request's command line:
// stdout comes back in the response, each "[…]" stdout line goes to the progress callback, a failed run throws
// with yt-dlp's stderr, a run can be destroyed by its process id, and the update goes to Debian's package
// manager: `apt-cache policy yt-dlp` compares the installed and the candidate version, and a newer one is
// installed with `apt-get install --only-upgrade yt-dlp`.
package com.yausername.youtubedl_android

import android.content.Context
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class YoutubeDLException(message: String) : Exception(message)

object YoutubeDL {
    enum class UpdateStatus { DONE, ALREADY_UP_TO_DATE }

    private val processes = ConcurrentHashMap<String, Process>()
    private val percent = Regex("""^\[download]\s+(\d+(?:\.\d+)?)%""")
    private val eta = Regex("""ETA\s+(?:(\d+):)?(\d+):(\d+)""")

    private fun binary(): File =
        System.getenv("PATH").orEmpty().split(File.pathSeparator)
            .map { File(it, "yt-dlp") }
            .firstOrNull { it.canExecute() }
            ?: throw YoutubeDLException("yt-dlp não encontrado no PATH")

    fun init(context: Context) {
        binary()
    }

    fun execute(
        request: YoutubeDLRequest,
        processId: String? = null,
        callback: ((Float, Long, String) -> Unit)? = null,
    ): YoutubeDLResponse {
        // Debian's yt-dlp (2023.03.04) predates --no-quiet; there --progress alone keeps the progress
        // lines that --print's quiet mode would hide, so the option is left out of its command line.
        val command = request.buildCommand().filter { it != "--no-quiet" }
        val process = ProcessBuilder(listOf(binary().absolutePath) + command).start()
        if (processId != null && processes.putIfAbsent(processId, process) != null) {
            process.destroyForcibly()
            throw YoutubeDLException("Process ID already exists")
        }
        val out = StringBuilder()
        val err = StringBuilder()
        val readers = listOf(
            thread(isDaemon = true) {
                var progress = -1f
                var seconds = -1L
                process.inputStream.bufferedReader().forEachLine { line ->
                    synchronized(out) { out.append(line).append('\n') }
                    if (callback != null && line.startsWith("[")) {
                        percent.find(line)?.let { progress = it.groupValues[1].toFloat() }
                        eta.find(line)?.let { match ->
                            val (h, m, s) = match.destructured
                            seconds = (h.toLongOrNull() ?: 0L) * 3600 + m.toLong() * 60 + s.toLong()
                        }
                        callback(progress, seconds, line)
                    }
                }
            },
            thread(isDaemon = true) {
                process.errorStream.bufferedReader().forEachLine { synchronized(err) { err.append(it).append('\n') } }
            },
        )
        try {
            val code = process.waitFor()
            readers.forEach(Thread::join)
            if (processId != null && processes[processId] !== process) {
                throw YoutubeDLException("Processo cancelado: $processId")
            }
            if (code != 0) throw YoutubeDLException(err.toString().ifBlank { "yt-dlp terminou com o código $code" })
            return YoutubeDLResponse(out.toString())
        } catch (interrupted: InterruptedException) {
            destroy(process)
            throw interrupted
        } finally {
            if (processId != null) processes.remove(processId, process)
        }
    }

    private fun destroy(process: Process) {
        process.descendants().forEach { it.destroyForcibly() }
        process.destroyForcibly()
    }

    fun destroyProcessById(id: String): Boolean {
        val process = processes.remove(id) ?: return false
        destroy(process)
        return true
    }

    private fun run(vararg command: String): Pair<Int, String> {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        return process.waitFor() to output
    }

    // Debian's yt-dlp is updated by Debian's package manager, not by `yt-dlp -U`.
    fun updateYoutubeDL(context: Context): UpdateStatus {
        val policy = run("apt-cache", "policy", "yt-dlp").second
        fun version(label: String) = Regex("""$label:\s*(\S+)""").find(policy)?.groupValues?.get(1)
        val installed = version("Installed")
        if (installed != null && installed == version("Candidate")) return UpdateStatus.ALREADY_UP_TO_DATE
        val (code, output) = run("apt-get", "install", "-y", "--only-upgrade", "yt-dlp")
        if (code == 0) return UpdateStatus.DONE
        throw YoutubeDLException(output.trim())
    }
}
