/*
 * Holds one video's metadata and round-trips it through org.json objects, with derived values for
 * its link and a readable duration.
 */
package br.com.velvidor.audiomp3

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

data class Video(
    val id: String, val title: String, val channel: String, val duration: Double,
    val thumbnail: String?, val available: Boolean = true, val reason: String? = null,
    val resolutions: List<Int> = emptyList(), val sourceUrl: String? = null,
    val source: String = "YouTube", val playlistIndex: Int? = null
) {
    /**
     * Uses the stored source link when present, otherwise builds a YouTube watch URL from the id.
     */
    val url get() = sourceUrl ?: "https://www.youtube.com/watch?v=$id"
    /**
     * Fractions are truncated; 3725 seconds gives "1:02:05", 125 gives "2:05", and zero or
     * negative gives the unavailable label.
     */
    val durationLabel get() = if (duration <= 0) "Duração indisponível" else duration.toLong().let { if (it >= 3600) "%d:%02d:%02d".format(Locale.ROOT, it / 3600, it / 60 % 60, it % 60) else "%d:%02d".format(Locale.ROOT, it / 60, it % 60) }
    fun toJson() = JSONObject().put("id",id).put("title",title).put("channel",channel).put("duration",duration).put("thumbnail",thumbnail).put("available",available).put("reason",reason).put("resolutions",JSONArray(resolutions)).put("sourceUrl",sourceUrl).put("source",source).put("playlistIndex",playlistIndex)
    /**
     * Only id is required and getString throws without it; a missing or non-positive playlistIndex
     * becomes null, so an index of 0 does not survive a round trip.
     */
    companion object { fun fromJson(value: JSONObject) = Video(value.getString("id"),value.optString("title","Vídeo sem título"),value.optString("channel","YouTube"),value.optDouble("duration",0.0),value.nullableString("thumbnail"),value.optBoolean("available",true),value.nullableString("reason"),value.optJSONArray("resolutions")?.let{a -> List(a.length()){a.getInt(it)}}.orEmpty(),value.nullableString("sourceUrl"),value.optString("source","YouTube"),value.optInt("playlistIndex").takeIf{it>0}) }
}
