/*
 * Checks free disk space and records a finished transfer in a ready.json marker that holds its
 * relative path, size and SHA-256 hash. markReady must run after the file is completely written.
 * ready later re-reads the marker and returns the file only if it still lies inside the directory
 * and matches both the size and the hash. Markers are written through AtomicFile, so a reader sees
 * either the whole old marker or the whole new one.
 */
package br.com.velvidor.audiomp3

import android.os.StatFs
import android.util.AtomicFile
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal object TransferFiles {
    private const val ReserveSpace = 64L * 1024 * 1024

    fun requireSpace(directory: File, bytes: Long = 0L) {
        // Nearest existing ancestor decides which volume is queried.
        val usableRoot = generateSequence(directory) { it.parentFile }.first(File::exists)
        val available = StatFs(usableRoot.absolutePath).availableBytes
        // Throws IllegalStateException unless 64 MiB stays free after the request: with 100 MiB
        // available, bytes must be under 36 MiB, and a negative size counts as zero.
        check(bytes.coerceAtLeast(0L) < available - ReserveSpace) {
            "Espaço insuficiente. Libere espaço no armazenamento interno ou escolha outro destino."
        }
    }

    suspend fun digest(file: File): String = withContext(Dispatchers.IO) {
        val buffer = ByteArray(128 * 1024)
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            while (true) {
                // Checked once per 128 KiB chunk, so cancelling the caller also stops the hashing
                // of a large file.
                coroutineContext.ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // The mask maps signed bytes to 0–255, so -1 prints as ff, and the result is 64 lowercase
        // hex characters.
        digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    }

    @Throws(IOException::class)
    fun write(file: File, data: JSONObject) {
        file.parentFile?.mkdirs()
        val atomic = AtomicFile(file)
        val output = atomic.startWrite()
        try {
            output.write(data.toString().toByteArray(Charsets.UTF_8))
            atomic.finishWrite(output)
        } catch (error: Throwable) {
            // Discards the partial temporary file and leaves any earlier marker in place before
            // the error is rethrown.
            atomic.failWrite(output)
            throw error
        }
    }

    suspend fun ready(directory: File): File? = withContext(Dispatchers.IO) {
        val json = runCatching { JSONObject(File(directory, "ready.json").readText()) }.getOrNull()
            ?: return@withContext null
        val file = File(directory, json.optString("path")).canonicalFile
        // Canonicalising first means a stored path that climbs out of the directory, such as one
        // using "..", is rejected.
        if (!file.toPath().startsWith(directory.canonicalFile.toPath()) ||
            !file.isFile || file.length() != json.optLong("size")
        ) return@withContext null
        file.takeIf { digest(it) == json.optString("sha256") }
    }

    suspend fun markReady(directory: File, file: File) = withContext(Dispatchers.IO) {
        write(
            File(directory, "ready.json"),
            JSONObject()
                .put("path", file.relativeTo(directory).path)
                .put("size", file.length())
                .put("sha256", digest(file)),
        )
    }
}
