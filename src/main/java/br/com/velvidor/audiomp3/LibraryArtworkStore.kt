package br.com.velvidor.audiomp3

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Cover images of library items, kept as files under filesDir/artwork. */
internal class LibraryArtworkStore(private val context: Context) {
    private val folder get() = File(context.filesDir, "artwork")

    fun hasInternet(): Boolean {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
        return manager.getNetworkCapabilities(manager.activeNetwork)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    /** Downloads the item's remote thumbnail; null when it has none or it cannot be fetched. */
    fun fetch(item: LibraryItem): String? {
        val address = item.thumbnail?.takeIf { it.startsWith("http://") || it.startsWith("https://") } ?: return null
        return runCatching {
            val connection = URL(address).openConnection() as HttpURLConnection
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            try {
                if (connection.responseCode !in 200..299) return null
                // Capas maiores que 5 MB são ignoradas.
                val bytes = connection.inputStream.use { it.readNBytes(5 * 1024 * 1024 + 1) }
                if (bytes.isEmpty() || bytes.size > 5 * 1024 * 1024) null else save(item.uri, bytes)
            } finally {
                connection.disconnect()
            }
        }.getOrNull()
    }

    /** One file per item URI, so a newer cover replaces the older one. */
    fun save(uri: String, bytes: ByteArray): String? = runCatching {
        folder.mkdirs()
        val target = File(folder, "${Integer.toHexString(uri.hashCode())}-${uri.length}.img")
        val temporary = File(folder, "${target.name}.tmp")
        temporary.writeBytes(bytes)
        if (temporary.renameTo(target)) target.absolutePath else null.also { temporary.delete() }
    }.getOrNull()

    /** Deletes the covers of removed items that no current item still uses. */
    fun removeUnused(current: List<LibraryItem>, removed: List<LibraryItem>) {
        val used = current.mapNotNull(LibraryItem::localArtwork).toSet()
        removed.mapNotNull(LibraryItem::localArtwork)
            .filterNot(used::contains)
            .forEach { File(it).delete() }
    }
}
