/*
 * Bounds a cache directory by file age, total bytes and file count, deleting the oldest files
 * first. Trimming is skipped while any begin/end bracket is open.
 */
package br.com.velvidor.audiomp3

import java.io.File

class MediaDiskCache(
    private val directory: File,
    private val now: () -> Long = System::currentTimeMillis,
    private val maximumBytes: Long = 20L * 1024 * 1024,
    private val maximumFiles: Int = 256,
    private val maximumAge: Long = 7L * 24 * 60 * 60 * 1000,
) {
    /**
     * Raised by begin after its trim and lowered by end before its trim, so only the last end to
     * close actually trims.
     */
    private var active = 0

    @Synchronized
    fun begin() {
        trim()
        active++
    }

    @Synchronized
    fun end() {
        active--
        trim()
    }

    @Synchronized
    fun trim() {
        if (active > 0 || !directory.isDirectory) return
        runCatching {
            val root = directory.canonicalFile.toPath()
            // Only touch entries that resolve inside the cache directory.
            val files = directory.walkTopDown()
                .onEnter { it.canonicalFile.toPath().startsWith(root) }
                .filter { it.isFile && it.canonicalFile.toPath().startsWith(root) }
                .sortedBy { it.lastModified() }.toList()
            var size = files.sumOf { it.length() }
            var count = files.size
            val minimum = now() - maximumAge
            // Files are sorted oldest first, so the size and count limits evict the oldest. For
            // example, 300 files under the 256 limit removes the 44 oldest.
            files.forEach { file ->
                if (file.lastModified() < minimum || size > maximumBytes || count > maximumFiles) {
                    val length = file.length()
                    if (file.delete()) { size -= length; count-- }
                }
            }
            // Reversed top-down order deletes the deepest directories first. A delete fails on a
            // non-empty directory, so that directory stays.
            directory.walkTopDown()
                .onEnter { it.canonicalFile.toPath().startsWith(root) }
                .filter { it != directory && it.isDirectory && it.canonicalFile.toPath().startsWith(root) }
                .toList().asReversed().forEach { it.delete() }
        }
    }
}
