/*
 * Points an existing library track at a replacement file the user picked. Under the repository
 * mutex it checks the new content URI, derives name, format and size, and builds an updated item
 * that keeps the old URIs as aliases. It then swaps that item into the in-memory list and saves.
 * Only after a successful save does it rewrite references held by music and schedule metadata
 * work. The list and retiredUris change before persist(true) and are restored if it throws.
 */
package br.com.velvidor.audiomp3

import android.net.Uri
import android.provider.OpenableColumns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun LibraryRepository.relink(previous: String, replacement: Uri): Unit = withContext(Dispatchers.IO) {
    require(replacement.scheme == "content") { "Selecione um arquivo no aparelho." }
    mutex.withLock {
        val item = mutableItems.value.firstOrNull { it.uri == previous }
            ?: error("A faixa n\u00e3o est\u00e1 mais na biblioteca.")
        // With no cursor or no row the old file name is kept, and that name then also drives
        // format detection below.
        val displayName = context.contentResolver.query(
            replacement,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null,
        )?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null } ?: item.fileName
        val mimeType = context.contentResolver.getType(replacement).orEmpty()
        // The file name extension wins over the reported MIME type.
        val format = MediaFormat.entries.firstOrNull { displayName.endsWith(".${it.extension}", ignoreCase = true) }
            ?: MediaFormat.entries.firstOrNull { it.mime == mimeType }
            ?: throw IllegalArgumentException("Selecione um arquivo MP3, MP4 ou MKV.")
        // Only MP3 versus non-MP3 has to match, so an MP4 track may move to an MKV file, but an
        // MP3 cannot move to either.
        require((format == MediaFormat.MP3) == (item.format == MediaFormat.MP3)) {
            "Selecione um arquivo do mesmo tipo da faixa original."
        }
        val replacementSize = context.contentResolver.openAssetFileDescriptor(replacement, "r")
            ?.use { descriptor -> descriptor.length.coerceAtLeast(0L) }
            ?: error("N\u00e3o foi poss\u00edvel abrir o arquivo selecionado.")
        val replacementUri = replacement.toString()
        // An entry already stored at the replacement URI is absorbed: its aliases join the merged
        // list and the entry itself is dropped from the list below.
        val duplicate = mutableItems.value.firstOrNull { it.uri == replacementUri && it.uri != previous }
        // Example: aliases [a], duplicate aliases [b], previous p and replacement a gives [a, b,
        // p], then [b, p].
        val mergedAliases = (item.previousUris + duplicate?.previousUris.orEmpty() + previous)
            .distinct()
            .filterNot { it == replacementUri }
        val next = item.copy(
            uri = replacementUri,
            fileName = displayName,
            format = format,
            available = true,
            sizeBytes = replacementSize,
            metadataRead = false,
            artworkRead = item.localArtwork != null,
            metadataAttempts = 0,
            metadataRetryAt = 0L,
            previousUris = mergedAliases,
        ).let(::readMetadata)
        require(next.metadataRead) {
            "N\u00e3o foi poss\u00edvel ler a m\u00eddia. Selecione um arquivo v\u00e1lido."
        }
        val previousItems = mutableItems.value
        val previousRetiredUris = retiredUris
        // The replacement URI is taken out of retiredUris so it counts as live again.
        retiredUris = retiredUris + mergedAliases - replacementUri
        mutableItems.value = mutableItems.value.filterNot { it.uri == previous || it.uri == replacementUri } + next
        mutableItems.value = mutableItems.value.sortedWith(RelinkAddedAtComparator())
        try {
            persist(true)
        } catch (error: Exception) {
            // Roll back the in-memory state when saving fails.
            mutableItems.value = previousItems
            retiredUris = previousRetiredUris
            throw error
        }
        // Runs only after the save succeeded, so music is never pointed at a URI the stored
        // library lacks.
        mergedAliases.forEach { alias ->
            music.replaceFileUri(alias, replacementUri)
        }
        scheduleMetadata()
    }
}
