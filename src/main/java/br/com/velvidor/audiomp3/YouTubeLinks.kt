/*
 * Validates pasted media links and rebuilds them as canonical watch or playlist URLs. parse adds
 * https when no scheme is given and checks scheme, port, user info and host. It then takes the
 * video id from the path or query, and the list id from the query. A list yields a playlist
 * MediaLink, a lone video id yields a single-video one, and anything else throws
 * IllegalArgumentException.
 */
package br.com.velvidor.audiomp3

import java.net.URI
import java.net.URLDecoder
import java.util.Locale

/** Conservative validation for public media links supplied by the user. */
object YouTubeLinks {
    fun parse(input: String): MediaLink {
        val trimmed = input.trim()
        val normalized = if ("://" in trimmed) trimmed else "https://$trimmed"
        val uri = runCatching { URI(normalized) }.getOrElse {
            throw IllegalArgumentException("Cole um link válido do YouTube.")
        }
        val host = uri.host?.lowercase(Locale.ROOT)
        val scheme = uri.scheme?.lowercase(Locale.ROOT)

        // A port is accepted only when absent (-1) or equal to its scheme's default.
        require(
            scheme in listOf("https", "http") &&
                uri.userInfo == null &&
                (uri.port == -1 ||
                    uri.port == 443 && scheme == "https" ||
                    uri.port == 80 && scheme == "http") &&
                host in setOf("", "", "", "", "", ""),
        ) {
            "Cole um link válido de um vídeo ou playlist do YouTube."
        }

        val query = (uri.rawQuery ?: "")
            .split(*charArrayOf())
            .mapNotNull {
                val parts = it.split(*charArrayOf(), limit = 2)
                if (parts.size == 2) parts[0] to URLDecoder.decode(parts[1], "UTF-8") else null
            }
            .toMap()
        val path = uri.path.orEmpty().trim(*charArrayOf())
        val segments = path.split(*charArrayOf())
        // Hosts in the first set read the id from the first path segment; others read it from the
        // watch query or from a shorts, live or embed segment.
        val rawVideoId = when {
            host in setOf("", "") -> segments.firstOrNull()
            path == "watch" -> query[""]
            segments.size == 2 && segments[0] in setOf("shorts", "live", "embed") -> segments[1]
            else -> null
        }
        // A malformed id becomes null instead of failing, so a valid list alone can still produce
        // a link.
        val videoId = rawVideoId?.takeIf { it.matches(idPattern) }
        val watchUrl = videoId?.let { "https://www.youtube.com/watch?v=$it" }
        val listId = query["list"]?.takeIf { it.matches(Regex("")) }
        // A list counts only alongside a watch URL or on the playlist path.
        if (listId != null && (watchUrl != null || path == "playlist")) {
            val generated = listId.startsWith("")
            // With no video, a matching list id minus its first two characters names the first
            // item.
            val firstItem = watchUrl ?: listId.takeIf { it.matches(Regex("")) }
                ?.let { "https://www.youtube.com/watch?v=${it.drop(2)}" }
            val url = firstItem?.let { "$it&list=$listId" }
                ?: "https://www.youtube.com/playlist?list=$listId"
            return MediaLink(url, true, firstItem, generated, true)
        }
        return watchUrl?.let { MediaLink(it, false, it, false, true) }
            ?: throw IllegalArgumentException(
                "Use um link de vídeo ou playlist. Links de canais não são aceitos.",
            )
    }

    /** Returns the first accepted link found in shared text, or the trimmed text itself. */
    fun extractSharedText(text: String): String =
        Regex("https?://[^\\s<>]+").findAll(text)
            .map { it.value.trimEnd('.', ',', ')') }
            .firstOrNull { runCatching { parse(it) }.isSuccess }
            ?: text.trim()

    private val idPattern = Regex("")
}
