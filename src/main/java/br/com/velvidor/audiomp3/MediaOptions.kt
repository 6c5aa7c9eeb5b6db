/*
 * Describes a chosen output format and quality, derives display and tag strings from it, and
 * round-trips it through JSON.
 */
package br.com.velvidor.audiomp3

import org.json.JSONObject

data class MediaOptions(
    val format: MediaFormat = MediaFormat.MP3,
    val bitrate: Int = 192,
    val height: Int? = null,
    val economical: Boolean = false,
) {
    /**
     * For non-MP3 output, economical mode assumes 720p when no height is set, and no height
     * otherwise means best available.
     */
    val label: String get() = if (format == MediaFormat.MP3) "$bitrate kbps"
        else if (economical) "${height ?: 720}p · Eco"
        else height?.let { "${it}p" } ?: "Melhor disponível"
    val tag: String get() = if (format == MediaFormat.MP3) "${bitrate}kbps"
        else if (economical) "economico-${height ?: 720}p" else height?.let { "preferir-${it}p" } ?: "melhor"
    fun toJson() = JSONObject().put("format", format.name).put("bitrate", bitrate).put("height", height).put("economical", economical)

    companion object {
        fun fromJson(value: JSONObject) = MediaOptions(
            runCatching { MediaFormat.valueOf(value.optString("format", "MP3")) }.getOrDefault(MediaFormat.MP3),
            value.optInt("bitrate", 192).takeIf { it in listOf(128, 192, 256, 320) } ?: 192,
            value.optInt("height").takeIf { it > 0 },
            value.optBoolean("economical", false),
        )
    }
}
