/*
 * Keeps one user-chosen photo as a PNG in the no-backup files directory, and can load, replace or
 * delete it. save decodes from a content Uri, caps the longest side at 768 px, and writes through
 * AtomicFile so a failed write leaves the earlier file intact.
 */
package br.com.velvidor.audiomp3

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.util.AtomicFile
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.io.FileNotFoundException
import kotlin.math.max
import kotlin.math.roundToInt

internal class VisualizerPhotoStore(
    private val context: Context,
) {
    private val file = AtomicFile(File(context.noBackupFilesDir, "visualizer-photo.png"))

    /** Returns null when no photo has been saved. */
    fun load(): ImageBitmap? {
        return try {
            file.openRead().use {
                // Returns null when the stored bytes cannot be decoded.
                BitmapFactory.decodeStream(it)?.asImageBitmap()
            }
        } catch (_: FileNotFoundException) {
            null
        }
    }

    /** Decodes the picked image at bounded resolution and stores it atomically as PNG. */
    fun save(uri: Uri): ImageBitmap {
        val source = ImageDecoder.createSource(context.contentResolver, uri)
        // Software allocation keeps the decoded pixels readable by the CPU.
        val decoded = ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            val longest = max(info.size.width, info.size.height)
            // Only shrinks: 3000 by 2000 gives scale 0.256 and decodes to 768 by 512, while
            // smaller images keep their size.
            val scale = 768f / longest
            if (scale < 1f) {
                decoder.setTargetSize(
                    (info.size.width * scale).roundToInt().coerceAtLeast(1),
                    (info.size.height * scale).roundToInt().coerceAtLeast(1),
                )
            }
        }
        val output = file.startWrite()
        try {
            // check turns a failed compress into an exception, so the catch below discards the
            // partial file.
            check(decoded.compress(Bitmap.CompressFormat.PNG, 100, output))
            file.finishWrite(output)
        } catch (error: Exception) {
            file.failWrite(output)
            throw error
        }
        return decoded.asImageBitmap()
    }

    fun remove() {
        file.delete()
        // Throws if the file is still there after deletion.
        check(!file.baseFile.exists())
    }
}
