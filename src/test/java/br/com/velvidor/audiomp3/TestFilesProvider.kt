/*
 * Serves content uris from real files in a folder, so code under test reads, sizes, types and
 * deletes them through a ContentResolver. install must run before any uri is used, because dir is
 * lateinit and every operation resolves the uri's last path segment inside it. write creates test
 * content with a repeating byte pattern and returns the uri that points to it.
 */
package br.com.velvidor.audiomp3

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric

/**
 * The device's file storage in tests: content://br.com.velvidor.audiomp3.testfiles/NAME is the real
 * file NAME in [dir], opened, described and deleted as a document provider does.
 */
class TestFilesProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "br.com.velvidor.audiomp3.testfiles"
        lateinit var dir: File

        fun install(folder: File) {
            dir = folder
            // Registers this provider under AUTHORITY, so uris built by uri() reach it.
            Robolectric.setupContentProvider(TestFilesProvider::class.java, AUTHORITY)
        }

        fun uri(name: String): Uri = Uri.parse("content://$AUTHORITY/$name")

        /** Writes a file of [size] bytes and returns its content uri. */
        fun write(name: String, size: Int = 2048): Uri {
            // The bytes run 0,1,2… and wrap every 256 through toByte, so the default 2048 bytes
            // are eight repetitions of that pattern.
            File(dir, name).writeBytes(ByteArray(size) { it.toByte() })
            return uri(name)
        }
    }

    /**
     * Only the last segment is used, so any nested path resolves to a file directly in dir.
     */
    private fun file(uri: Uri) = File(dir, uri.lastPathSegment!!)

    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = file(uri)
        if (!file.isFile) throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            val file = file(uri)
            // A missing file yields an empty cursor rather than an error.
            if (file.isFile) addRow(arrayOf<Any>(file.name, file.length()))
        }

    /**
     * The type is the mime of the first MediaFormat whose extension ends the uri; with no match it
     * is null.
     */
    override fun getType(uri: Uri): String? = MediaFormat.entries.firstOrNull { uri.toString().endsWith(".${it.extension}") }?.mime

    /**
     * Reports one row deleted if the file was removed, otherwise zero.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = if (file(uri).delete()) 1 else 0

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
