/*
 * Emulates MediaStore's Downloads collection as a content provider. insert stores a copy of the
 * values in memory under the next id and creates the folder. openFile creates the file on first
 * open, update merges new values into a row, and query builds rows from the map with SIZE read
 * from disk. Each item uri resolves through its id to root plus RELATIVE_PATH plus DISPLAY_NAME,
 * so both values must be present at insert. install creates the provider for MediaStore.AUTHORITY
 * and returns it, so tests can inspect rows and files.
 */
package br.com.velvidor.audiomp3

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import java.nio.file.Files
import org.robolectric.Robolectric

/**
 * The system's MediaStore (Downloads), which Robolectric does not provide: rows in memory, each file
 * under [root] at its RELATIVE_PATH/DISPLAY_NAME. Registered for the "media" authority by [install].
 */
class TestMediaStore : ContentProvider() {
    val root: File = Files.createTempDirectory("mediastore").toFile()
    /**
     * The map keeps insertion order, so a collection query lists rows in the order they were
     * inserted.
     */
    val rows = linkedMapOf<Long, ContentValues>()

    override fun onCreate() = true

    private fun row(uri: Uri) = rows[ContentUris.parseId(uri)] ?: throw FileNotFoundException(uri.toString())

    fun file(uri: Uri): File = row(uri).let {
        // The two values are joined without a separator, so RELATIVE_PATH must end with a slash,
        // e.g. "Download/" + "a.mp3".
        File(root, it.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + it.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // Ids are the current maximum plus one: with rows 1 and 3 the next is 4, and an empty
        // store starts at 1.
        val id = (rows.keys.maxOrNull() ?: 0L) + 1
        // The values are copied, so later changes to the caller's ContentValues do not reach the
        // stored row.
        rows[id] = ContentValues(values)
        return ContentUris.withAppendedId(uri, id).also { file(it).parentFile!!.mkdirs() }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        // An unknown id reports zero rows changed.
        val row = rows[ContentUris.parseId(uri)] ?: return 0
        values?.let(row::putAll)
        return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        // For an unknown id, file() throws; that is turned into zero rows deleted.
        val file = runCatching { file(uri) }.getOrNull() ?: return 0
        rows.remove(ContentUris.parseId(uri))
        file.delete()
        return 1
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri).apply { if (!exists()) createNewFile() }, ParcelFileDescriptor.parseMode(mode))

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val columns = projection ?: arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE)
        // A numeric last segment selects that single row, or none if the id is unknown; any other
        // uri lists the whole collection.
        val ids = uri.lastPathSegment?.toLongOrNull()?.let { id -> listOf(id).filter(rows::containsKey) } ?: rows.keys.toList()
        return MatrixCursor(columns).apply {
            ids.forEach { id ->
                val file = file(ContentUris.withAppendedId(uri, id))
                addRow(columns.map { column ->
                    when (column) {
                        MediaStore.MediaColumns._ID -> id
                        // SIZE is the file's current length, so it reflects bytes written after
                        // insert; every other column comes from the stored values.
                        MediaStore.MediaColumns.SIZE -> file.length()
                        else -> rows.getValue(id).get(column)
                    }
                })
            }
        }
    }

    override fun getType(uri: Uri): String? = rows[ContentUris.parseId(uri)]?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

    companion object {
        fun install(): TestMediaStore =
            Robolectric.buildContentProvider(TestMediaStore::class.java).create(MediaStore.AUTHORITY).get()
    }
}
