package br.com.velvidor.audiomp3

import com.yausername.youtubedl_android.YoutubeDLResponse
import org.json.JSONObject

/** Interpreta o JSON da busca e devolve também o JSON bruto quando ele descreve um único vídeo com formatos. */
internal class SearchPageParser(
    private val response: YoutubeDLResponse,
    private val link: MediaLink,
    private val playlistStart: Int,
) {
    suspend operator fun invoke(): Pair<SearchResult, String?> {
        val info = JSONObject(response.out)
        val result = MediaEngine.parseSearchPage(info, link, playlistStart)
        // A missing _type counts as video; only a single non-playlist entry with at least one
        // format returns its raw JSON.
        val singleVideoWithFormats = !result.playlist &&
            info.optString("_type", "video") == "video" &&
            !info.has("entries") &&
            (info.optJSONArray("formats")?.length() ?: 0) > 0
        return result to response.out.takeIf { singleVideoWithFormats }
    }
}
