// Stand-in for youtubedl-android's FFmpeg (com.yausername:ffmpeg), whose AAR ships Android builds of ffmpeg and
// ffprobe as libffmpeg.so / libffprobe.so in the app's native library folder. init links those two names in
// that folder to Debian's ffmpeg and ffprobe, which NativeMedia then runs.
package com.yausername.ffmpeg

import android.content.Context
import java.io.File
import java.nio.file.Files

object FFmpeg {
    fun init(context: Context) {
        val info = context.applicationInfo
        if (info.nativeLibraryDir == null) info.nativeLibraryDir = File(context.filesDir.parentFile, "lib").absolutePath
        val folder = File(info.nativeLibraryDir).apply { mkdirs() }
        mapOf("libffmpeg.so" to "ffmpeg", "libffprobe.so" to "ffprobe").forEach { (library, tool) ->
            val link = File(folder, library)
            val target = System.getenv("PATH").orEmpty().split(File.pathSeparator)
                .map { File(it, tool) }.firstOrNull { it.canExecute() }
                ?: throw IllegalStateException("$tool não encontrado no PATH")
            if (!Files.isSymbolicLink(link.toPath())) {
                link.delete()
                Files.createSymbolicLink(link.toPath(), target.toPath())
            }
        }
    }
}
