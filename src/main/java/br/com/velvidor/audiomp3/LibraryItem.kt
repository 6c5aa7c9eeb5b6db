/*
 * Holds one library entry and converts it to and from a JSONObject for storage. toJson writes
 * every field except available under a key named after the property, and fromJson reads those keys
 * back, so an item restored from JSON always has available set to true. The format enum is stored
 * by its constant name and previousUris as a JSON array of strings.
 */
package br.com.velvidor.audiomp3

import org.json.JSONArray
import org.json.JSONObject

// Estrutura persistente da biblioteca.
data class LibraryItem(
    val uri: String,
    val title: String,
    val fileName: String,
    val format: MediaFormat,
    val duration: Double = 0.0,
    val thumbnail: String? = null,
    val addedAt: Long = System.currentTimeMillis(),
    val available: Boolean = true,
    val sizeBytes: Long = 0,
    val artist: String = "",
    val album: String = "",
    val folder: String = "",
    val metadataRead: Boolean = false,
    val localArtwork: String? = null,
    val artworkRead: Boolean = false,
    val artworkRetryAt: Long = 0,
    val metadataVersion: Int = 0,
    val metadataAttempts: Int = 0,
    val metadataRetryAt: Long = 0,
    val previousUris: List<String> = emptyList()
) {
    /**
     * The format goes in as its enum name so that fromJson can rebuild it with valueOf; with
     * org.json, putting a null thumbnail or localArtwork removes the key instead of storing a
     * value.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("uri", uri)
            .put("title", title)
            .put("fileName", fileName)
            .put("format", format.name)
            .put("duration", duration)
            .put("thumbnail", thumbnail)
            .put("addedAt", addedAt)
            .put("sizeBytes", sizeBytes)
            .put("artist", artist)
            .put("album", album)
            .put("folder", folder)
            .put("metadataRead", metadataRead)
            .put("localArtwork", localArtwork)
            .put("artworkRead", artworkRead)
            .put("artworkRetryAt", artworkRetryAt)
            .put("metadataVersion", metadataVersion)
            .put("metadataAttempts", metadataAttempts)
            .put("metadataRetryAt", metadataRetryAt)
            .put("previousUris", JSONArray(previousUris))

    companion object {
        // Only uri, title, fileName and format are required: a missing one makes getString throw,
        // and an unknown format name makes valueOf throw. Other keys fall back through the opt
        // readers, so a bare record gets duration 0.0, addedAt 0 rather than the current time,
        // empty text fields, false flags, zero counters and an empty previousUris.
        fun fromJson(json: JSONObject): LibraryItem =
            LibraryItem(
                uri = json.getString("uri"),
                title = json.getString("title"),
                fileName = json.getString("fileName"),
                format = MediaFormat.valueOf(json.getString("format")),
                duration = json.optDouble("duration", 0.0),
                thumbnail = json.nullableString("thumbnail"),
                addedAt = json.optLong("addedAt"),
                sizeBytes = json.optLong("sizeBytes"),
                artist = json.optString("artist"),
                album = json.optString("album"),
                folder = json.optString("folder"),
                metadataRead = json.optBoolean("metadataRead"),
                localArtwork = json.nullableString("localArtwork"),
                artworkRead = json.optBoolean("artworkRead"),
                artworkRetryAt = json.optLong("artworkRetryAt"),
                metadataVersion = json.optInt("metadataVersion"),
                metadataAttempts = json.optInt("metadataAttempts"),
                metadataRetryAt = json.optLong("metadataRetryAt"),
                previousUris = json.optJSONArray("previousUris")?.let { array ->
                    (0 until array.length()).map(array::getString)
                } ?: emptyList()
            )
    }
}
