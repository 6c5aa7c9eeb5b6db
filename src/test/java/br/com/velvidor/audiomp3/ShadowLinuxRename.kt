package br.com.velvidor.audiomp3

import android.system.ErrnoException
import android.system.OsConstants
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

/**
 * Robolectric's libcore Linux leaves rename(2) a silent no-op, so `Os.rename` (NativeMedia's MP4
 * compatibility pass) would keep the old file. This shadow, registered in robolectric.properties,
 * keeps Robolectric's own ShadowLinux and does the system's rename.
 */
@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
class ShadowLinuxRename : ShadowLinux() {
    @Implementation
    fun rename(oldPath: String, newPath: String) {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (error: IOException) {
            throw ErrnoException("rename", OsConstants.EIO, error)
        }
    }
}
