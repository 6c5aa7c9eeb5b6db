/*
 * Caches search results per URL and start index for five minutes, keeping at most 32 by least
 * recent use, and separately holds raw info JSON for single-video results for two minutes. All
 * access is synchronized on the instance.
 */
package br.com.velvidor.audiomp3

import java.util.LinkedHashMap

class MediaSearchCache(private val now: () -> Long) {
    // Access order, so the first key is the least recently used one.
    private val entries = LinkedHashMap<Pair<String, Int>, Entry>(32, .75f, true)
    private val downloadInfo = LinkedHashMap<String, Pair<Long, String>>()

    @Synchronized fun get(url: String, start: Int): SearchResult? = entries[url to start]?.takeIf {
        val fresh = now() < it.expiresAt
        // Expired entries are dropped when read, so a stale result is never returned.
        if (!fresh) entries.remove(url to start)
        fresh
    }?.result

    @Synchronized fun put(url: String, start: Int, result: SearchResult, infoJson: String? = null) {
        entries[url to start] = Entry(result, now() + CACHE_TTL_MS)
        while (entries.size > 32) entries.remove(entries.keys.first())
        val video = result.videos.singleOrNull()
        if (!result.playlist && video != null && infoJson != null && infoJson.length <= 1_000_000) {
            // Removing first moves a re-added id to the end, so the four-entry cap drops the
            // oldest insertion.
            downloadInfo.remove(video.id)
            downloadInfo[video.id] = now() + DOWNLOAD_INFO_TTL_MS to infoJson
            while (downloadInfo.size > 4) downloadInfo.remove(downloadInfo.keys.first())
        }
    }

    @Synchronized fun takeDownloadInfo(id: String): String? {
        // Info is handed out once: it is removed even when expired.
        val entry = downloadInfo.remove(id) ?: return null
        return entry.second.takeIf { now() < entry.first }
    }

    @Synchronized fun clear() {
        entries.clear()
        downloadInfo.clear()
    }

    private data class Entry(val result: SearchResult, val expiresAt: Long)

    private companion object {
        const val CACHE_TTL_MS = 5 * 60 * 1_000L
        const val DOWNLOAD_INFO_TTL_MS = 2 * 60 * 1_000L
    }
}
