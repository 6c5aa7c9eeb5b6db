/*
 * Runs the ffprobe and ffmpeg executables shipped in the app's native library directory as child
 * processes, to inspect media files and convert them. Every run goes through execute, which
 * streams the merged output lines to a callback and finishes the coroutine with the output text or
 * an exception. probe parses ffprobe's JSON, and streams and duration read from it. convert adds
 * shared flags and turns progress lines into percentages. extractAudio and ensureCompatibleMp4
 * each probe first, then check free space through TransferFiles, then convert, and delete partial
 * output on failure.
 */
package br.com.velvidor.audiomp3

import android.content.Context
import android.system.Os
import java.io.File
import kotlin.concurrent.thread
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

class NativeMedia(private val context: Context) {
    suspend fun execute(
        tool: String,
        arguments: List<String>,
        onLine: (String) -> Unit = {}
    ): String = withContext(Dispatchers.IO) {
        // The executables load shared libraries unpacked under this directory, so both the ffmpeg
        // and python library folders are put on LD_LIBRARY_PATH.
        val packages = File(context.noBackupFilesDir, "youtubedl-android/packages")
        val process = ProcessBuilder(
            File(context.applicationInfo.nativeLibraryDir, tool).absolutePath
        ).command((listOf(File(context.applicationInfo.nativeLibraryDir, tool).absolutePath) + arguments))
            .redirectErrorStream(true)
            .apply {
                environment()["LD_LIBRARY_PATH"] = listOf(
                    File(packages, "ffmpeg/usr/lib").absolutePath,
                    File(packages, "python/usr/lib").absolutePath
                ).joinToString(":")
                environment()["HOME"] = context.filesDir.absolutePath
                environment()["TMPDIR"] = context.cacheDir.absolutePath
            }.start()

        // Cancelling destroys the process, which ends the reader loop and waitFor; the isActive
        // checks below then keep a cancelled continuation from being resumed.
        suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { process.destroyForcibly() }
            thread(isDaemon = true, name = "AudioMP3-native") {
                try {
                    val output = StringBuilder()
                    process.inputStream.bufferedReader().useLines { lines ->
                        for (line in lines) {
                            onLine(line)
                            // Once the buffer passes 64,000 characters it is cut to its last
                            // 32,000, so the returned text and the error message only ever hold
                            // the tail of the output.
                            output.append(line).append('\n')
                            // Keep only the most recent output to bound memory use
                            if (output.length > 64_000) output.delete(0, output.length - 32_000)
                        }
                    }
                    val code = process.waitFor()
                    if (!continuation.isActive) return@thread
                    if (code == 0) {
                        continuation.resume(output.toString())
                    } else {
                        continuation.resumeWithException(
                            IllegalStateException("Falha ao processar a mídia: ${output.takeLast(1500)}")
                        )
                    }
                } catch (error: Exception) {
                    // A failure while reading or waiting kills the process so it does not keep
                    // running unobserved.
                    process.destroyForcibly()
                    if (continuation.isActive) continuation.resumeWithException(error)
                }
            }
        }
    }

    private suspend fun probe(file: File) = JSONObject(
        execute(
            "libffprobe.so",
            listOf(
                "-v", "error",
                "-show_entries", "format=duration:stream=codec_type,codec_name,pix_fmt,bit_rate,duration",
                "-of", "json", file.absolutePath
            )
        )
    )

    private fun JSONObject.streams() = getJSONArray("streams").let {
        (0 until it.length()).map(it::getJSONObject)
    }

    /**
     * Prefers the container duration if it is finite and positive, otherwise the longest positive
     * stream duration, otherwise 0.0; with no format entry and streams of 12.5 and 12.4 seconds,
     * this gives 12.5.
     */
    private fun JSONObject.duration() = optJSONObject("format")
        ?.optDouble("duration", 0.0)
        ?.takeIf { it.isFinite() && it > 0.0 }
        ?: streams().mapNotNull { it.optDouble("duration", 0.0).takeIf { d -> d.isFinite() && d > 0.0 } }
            .maxOrNull()
        ?: 0.0

    /**
     * The last argument must be the output path: its parent is checked for space, and "-threads"
     * is inserted just before it so it applies to the output. "-progress pipe:1" writes key=value
     * progress lines to standard output, and "-n" makes ffmpeg refuse to overwrite an existing
     * file.
     */
    private suspend fun convert(arguments: List<String>, seconds: Double, onProgress: (Float) -> Unit) {
        arguments.lastOrNull()?.let(::File)?.parentFile?.let(TransferFiles::requireSpace)
        // Half the cores, clamped to 1..2: 8 cores gives 2, and 1 core gives 0, which becomes 1.
        val threads = (Runtime.getRuntime().availableProcessors() / 2).coerceIn(1, 2).toString()
        // -1 tells the caller that progress cannot be measured because the duration is unknown.
        onProgress(if (seconds > 0) 0f else -1f)
        // Progress is out_time_us divided by seconds × 10,000; for a 30 s file, 15,000,000 µs
        // gives 50. It is capped at 99, so 100 is reported only after the output has been checked.
        execute(
            "libffmpeg.so",
            listOf("-hide_banner", "-loglevel", "error", "-nostdin", "-nostats",
                "-progress", "pipe:1", "-n", "-threads", threads, "-filter_threads", "1") +
                arguments.dropLast(1) + listOf("-threads", threads, arguments.last())
        ) { line ->
            if (line.startsWith("out_time_us=") && seconds > 0) {
                // Microseconds processed turned into a percentage of the total duration
                line.substringAfter('=').toLongOrNull()?.let { microseconds ->
                    onProgress((microseconds / (seconds * 10_000.0)).toFloat().coerceIn(0f, 99f))
                }
            }
        }
    }

    suspend fun extractAudio(
        source: File,
        output: File,
        bitrate: Int,
        requireVideo: Boolean = false,
        tags: Map<String, String> = emptyMap(),
        onProgress: (Float) -> Unit
    ): File {
        require(bitrate in listOf(128, 192, 256, 320)) { "Qualidade de áudio inválida." }
        // Checked once with the default requirement before probing, then again below with the size
        // estimate.
        TransferFiles.requireSpace(output.parentFile ?: context.filesDir)
        val metadata = probe(source)
        // kbps × 125 is bytes per second, plus 10%; 180 s at 192 kbps gives 4,320,000 × 1.1 =
        // 4,752,000 bytes.
        val estimated = (1.1 * (metadata.duration() * bitrate * 125.0)).toLong()
        TransferFiles.requireSpace(output.parentFile ?: context.filesDir, estimated)
        val audio = metadata.streams().firstOrNull { it.optString("codec_type") == "audio" }
            ?: throw IllegalStateException("O vídeo selecionado não possui uma faixa de áudio.")
        if (requireVideo) {
            require(metadata.streams().any { it.optString("codec_type") == "video" }) {
                "Selecione um arquivo de vídeo."
            }
        }
        // The stream is copied only when the source is already MP3 at exactly the requested rate
        // in bits per second, for example 192 becomes 192000.
        val stableSource = audio.optString("codec_name") == "mp3" && audio.optLong("bit_rate") == bitrate * 1000L

        try {
            // Only the first audio stream is kept, video is dropped, the source metadata is
            // carried over, and each tag is added as a "-metadata key=value" pair.
            convert(
                listOf(
                    "-i", source.absolutePath,
                    "-map", "0:a:0", "-vn", "-map_metadata", "0"
                ) + (if (stableSource) listOf("-c:a", "copy") else listOf("-c:a", "libmp3lame", "-b:a", "${bitrate}k")) +
                    tags.flatMap { listOf("-metadata", "${it.key}=${it.value}") } + output.absolutePath,
                metadata.duration(),
                onProgress
            )
            if (output.length() <= 0L) throw IllegalStateException("A conversão não gerou um MP3 válido.")
            onProgress(100f)
            return output
        } catch (error: Throwable) {
            output.delete()
            throw error
        }
    }

    /**
     * Returns the file untouched when its first video stream is h264 in yuv420p or yuvj420p and
     * its audio is absent or AAC. Otherwise it calls onConverting, re-encodes only the stream that
     * fails that test, and replaces the file in place.
     */
    suspend fun ensureCompatibleMp4(
        file: File,
        onProgress: (Float) -> Unit = {},
        onConverting: () -> Unit
    ): File {
        val metadata = probe(file)
        val streams = metadata.streams()
        val video = streams.firstOrNull { it.optString("codec_type") == "video" }
            ?: throw IllegalStateException("O arquivo não contém vídeo.")
        val audio = streams.firstOrNull { it.optString("codec_type") == "audio" }
        val stableVideo = video.optString("codec_name") == "h264" &&
            video.optString("pix_fmt") in setOf("yuv420p", "yuvj420p")
        val stableAudio = audio == null || audio.optString("codec_name") == "aac"
        if (stableVideo && stableAudio) return file

        onConverting()
        // Requires free space of twice the source size.
        TransferFiles.requireSpace(file.parentFile ?: context.filesDir, file.length() * 2)
        val output = File(file.parentFile, "compatible-${file.name}")
        // A leftover file from an earlier run is removed, because "-n" would make ffmpeg refuse to
        // write over it.
        output.delete()
        try {
            // The "?" on "0:a:0?" makes audio optional, so a video without sound still converts.
            convert(
                listOf(
                    "-i", file.absolutePath,
                    "-map", "0:v:0", "-map", "0:a:0?", "-map_metadata", "0"
                ) + (if (stableVideo) listOf("-c:v", "copy") else {
                    listOf("-c:v", "libx264", "-preset", "veryfast", "-crf", "21", "-pix_fmt", "yuv420p")
                }) + (if (stableAudio) listOf("-c:a", "copy") else listOf("-c:a", "aac", "-b:a", "192k")) + listOf(
                    "-movflags", "+faststart", output.absolutePath
                ),
                metadata.duration(),
                onProgress
            )
            if (output.length() <= 0L) throw IllegalStateException("A conversão para MP4 não gerou um arquivo válido.")
            // The converted file takes the original's path, so callers keep using the same File.
            Os.rename(output.absolutePath, file.absolutePath)
            onProgress(100f)
        } catch (error: Throwable) {
            output.delete()
            throw error
        }
        output.delete()
        return file
    }
}
