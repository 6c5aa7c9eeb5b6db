/*
 * Publishes a finished local file to user-visible storage, either as a MediaStore Downloads entry
 * or as a file in a chosen document tree, and tracks each item's progress in a per-item JSON
 * journal under the app's files directory. save writes the journal with ready=false before
 * copying, rewrites it once the final URI is known, and sets ready=true last. If a save stops
 * partway, the journal therefore still names output that discard can delete. A later save whose
 * source hash matches a ready journal, and whose destination re-hashes to the same value, returns
 * the existing copy instead of copying again.
 */
package br.com.velvidor.audiomp3

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.AtomicFile
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileNotFoundException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

class OutputStorage(private val context: Context) {
    /**
     * One journal per item id, so a new save of the same item replaces the previous record.
     */
    private fun journal(item: DownloadItem) = File(
        context.filesDir,
        "publications/${item.id}.json"
    )

    /**
     * Removes only the journal and leaves any published output in place.
     */
    suspend fun finish(item: DownloadItem) = withContext(Dispatchers.IO) {
        AtomicFile(journal(item)).delete()
    }

    suspend fun discard(item: DownloadItem) = withContext(Dispatchers.IO) {
        // Only the "uri" field is used here; when the journal is missing or unreadable, read
        // returns null and nothing is deleted.
        read(item)?.nullableString("uri")?.let { uri ->
            try {
                delete(Uri.parse(uri))
            } catch (error: FileNotFoundException) {
                // The output is already gone; nothing left to remove.
            }
        }
        finish(item)
    }

    /**
     * Returns null on any failure, such as an absent file, an I/O error or malformed JSON, so
     * callers treat it as having no record.
     */
    private fun read(item: DownloadItem) = runCatching {
        AtomicFile(journal(item)).openRead().bufferedReader().use { JSONObject(it.readText()) }
    }.getOrNull()

    /**
     * Tree documents are deleted through DocumentsContract; other URIs, such as a MediaStore
     * entry, go through the resolver.
     */
    private fun delete(uri: Uri) {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            DocumentsContract.deleteDocument(context.contentResolver, uri)
        } else {
            context.contentResolver.delete(uri, null, null)
        }
    }

    /**
     * Streams the stored content through SHA-256 and renders it as lowercase hex, two characters
     * per byte, so 0x0a becomes "0a"; ensureActive lets cancellation stop long reads.
     */
    private suspend fun checksum(uri: Uri): String {
        val digest = MessageDigest.getInstance("SHA-256")
        checkNotNull(context.contentResolver.openInputStream(uri)) {
            "Não foi possível conferir o arquivo salvo."
        }.use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 16)
            while (true) {
                currentCoroutineContext().ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    suspend fun save(
        file: File,
        item: DownloadItem,
        onCreated: (Uri) -> Unit = {}
    ) = withContext(Dispatchers.IO) {
        // The source hash is stored in the journal and later compared with the destination's hash.
        val checksum = TransferFiles.digest(file)
        val existing = read(item)
        // Reuse an already published copy when its content still matches the source.
        if (existing?.optBoolean("ready") == true &&
            existing.optString("sha256") == checksum
        ) {
            val uri = Uri.parse(existing.getString("uri"))
            // Cancellation is rethrown so it is not mistaken for a failed check; any other error
            // just means the old copy cannot be reused.
            val verified = try {
                checksum(uri) == checksum
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                false
            }
            if (verified) {
                onCreated(uri)
                return@withContext uri
            }
        }
        // With no reusable copy, previous output and the journal are removed before a new
        // destination is created.
        discard(item)
        if (item.treeUri == null) {
            // Free space is checked only on the MediaStore path, against shared external storage.
            TransferFiles.requireSpace(Environment.getExternalStorageDirectory(), file.length())
        }
        var document: DocumentFile? = null
        val uri = if (item.treeUri == null) {
            val folder = buildString {
                append(Environment.DIRECTORY_DOWNLOADS)
                append("/PlayX/")
                item.playlistFolder?.let { append(safeFolderName(it)).append('/') }
            }
            checkNotNull(
                context.contentResolver.insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
                        put(MediaStore.MediaColumns.MIME_TYPE, item.options.format.mime)
                        put(MediaStore.MediaColumns.RELATIVE_PATH, folder)
                        // IS_PENDING=1 keeps the entry hidden from other apps until it is cleared
                        // after verification.
                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                    }
                )
            ) { "Não foi possível criar o arquivo em Downloads." }
        } else {
            val tree = checkNotNull(DocumentFile.fromTreeUri(context, Uri.parse(item.treeUri))) {
                "A pasta de destino não está disponível. Escolha a pasta novamente."
            }
            if (!tree.canWrite()) {
                throw IllegalStateException("A pasta ou pendrive não está disponível para gravação.")
            }
            // A directory with the same safe name is reused; if that name belongs to something
            // that is not a directory, creating a new directory is attempted.
            val directory = item.playlistFolder?.let { title ->
                tree.findFile(safeFolderName(title))
                    ?.takeIf { it.isDirectory }
                    ?: checkNotNull(tree.createDirectory(safeFolderName(title))) {
                        "Não foi possível criar a pasta da playlist."
                    }
            } ?: tree
            // Tree files start under a hidden ".playx-<id>.partial" name and are renamed only
            // after verification; document is kept so that rename can happen.
            checkNotNull(
                directory.createFile(
                    item.options.format.mime,
                    ".playx-${item.id}.partial"
                )
            ) { "Não foi possível criar o arquivo na pasta escolhida." }
                .also { document = it }.uri
        }
        // The journal is written before any byte is copied, so an interrupted copy still leaves
        // the destination URI recorded for cleanup.
        val record = JSONObject()
            .put("uri", uri.toString())
            .put("ready", false)
            .put("sha256", checksum)
        try {
            TransferFiles.write(journal(item), record)
            // Callers may receive a URI more than once: here the provisional one, and again after
            // any rename.
            onCreated(uri)
            var copied = 0L
            file.inputStream().use { input ->
                checkNotNull(context.contentResolver.openOutputStream(uri, "w")) {
                    "Sem acesso ao destino."
                }.use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 16)
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        copied += read
                    }
                    output.flush()
                }
            }
            // Both the byte count and a fresh hash of the destination must match the source;
            // otherwise the save fails and cleanup runs.
            if (copied != file.length() || checksum(uri) != checksum) {
                throw IllegalStateException("O arquivo salvo está incompleto. Tente salvar novamente.")
            }
            currentCoroutineContext().ensureActive()
            val output = document?.let {
                val parent = checkNotNull(it.parentFile) { "A pasta de destino não está disponível." }
                // Avoid clobbering an existing file with the same name.
                val name = parent.findFile(file.name)?.let {
                    "${file.nameWithoutExtension} (${UUID.randomUUID().toString().take(8)}).${file.extension}"
                } ?: file.name
                if (!it.renameTo(name)) {
                    throw IllegalStateException("O destino não permite concluir o arquivo. Escolha outra pasta.")
                }
                it.uri ?: uri
            } ?: uri
            // The journal now holds the final URI, so cleanup deletes the renamed file rather than
            // the old partial name.
            record.put("uri", output.toString())
            TransferFiles.write(journal(item), record)
            onCreated(output)
            // Only MediaStore entries, which have no document, are published by clearing
            // IS_PENDING, and exactly one row must change.
            if (document == null) {
                val updated = context.contentResolver.update(
                    output,
                    ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
                    null,
                    null
                )
                if (updated != 1) {
                    throw IllegalStateException("Não foi possível publicar o arquivo.")
                }
            }
            // ready=true is written last, and only a journal in this state is considered for
            // reuse.
            TransferFiles.write(journal(item), record.put("ready", true))
            output
        } catch (error: Throwable) {
            // On any failure, including cancellation, deletes whatever URI the record currently
            // names, removes the journal, then rethrows.
            runCatching { delete(Uri.parse(record.getString("uri"))) }
            runCatching { finish(item) }
            throw error
        }
    }
}
