/*
 * Streams the content behind the URI into the local file in 128 KiB chunks, checking for coroutine
 * cancellation before each read; if the resolver returns no stream, it throws
 * IllegalStateException instead.
 */
package br.com.velvidor.audiomp3

import android.net.Uri
import java.io.File
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** Copia o vídeo selecionado para a área de trabalho local usada pelo FFmpeg. */
internal class CopyUriToFile(
    private val engine: MediaEngine,
    private val uri: Uri,
    private val source: File,
) {
    suspend operator fun invoke() {
        engine.context.contentResolver.openInputStream(uri)?.use { input ->
            source.outputStream().use { output ->
                val buffer = ByteArray(128 * 1024)
                while (true) {
                    // Throws CancellationException once the job is cancelled, stopping the copy
                    // partway through the file.
                    currentCoroutineContext().ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                }
            }
        } ?: error("Não foi possível abrir o vídeo. Selecione o arquivo novamente.")
    }
}
