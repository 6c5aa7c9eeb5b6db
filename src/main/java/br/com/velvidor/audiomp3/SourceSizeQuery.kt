package br.com.velvidor.audiomp3

import android.net.Uri

/** Lê o tamanho do vídeo selecionado informado pelo provedor, ou 0 se não houver descritor. */
internal class SourceSizeQuery(
    private val engine: MediaEngine,
    private val uri: Uri,
) {
    suspend operator fun invoke(): Long {
        val descriptor = engine.context.contentResolver.openAssetFileDescriptor(uri, "r")
        // Zero means either an empty file or a size the provider did not give.
        return descriptor?.use { it.length.coerceAtLeast(0L) } ?: 0L
    }
}
