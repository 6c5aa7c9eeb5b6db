package br.com.velvidor.audiomp3

import java.net.URI
import java.util.Locale

data class MediaLink(
    val url: String,
    val playlist: Boolean,
    val singleUrl: String?,
    val mix: Boolean,
    val youtube: Boolean,
)

/** YouTube links go through YouTubeLinks; any other public http(s) link is handed to yt-dlp as is. */
object MediaLinks {
    fun parse(input: String): MediaLink {
        runCatching { YouTubeLinks.parse(input) }.getOrNull()?.let { return it }
        val url = input.trim()
        val uri = runCatching { URI(url) }.getOrNull()
        require(
            uri != null &&
                uri.scheme?.lowercase(Locale.ROOT) in setOf("http", "https") &&
                !uri.host.isNullOrBlank() &&
                uri.userInfo == null
        ) { "Cole um link válido." }
        return MediaLink(url, false, null, false, false)
    }
}
