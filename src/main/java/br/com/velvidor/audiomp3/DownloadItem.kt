/*
 * Holds one queued download with its progress, and round-trips it through JSONObject so the queue
 * can be stored and restored. toJson writes every field, storing the state as its enum name.
 * fromJson reads the fields back and requires id, video, options and state.
 */
package br.com.velvidor.audiomp3

import java.util.UUID
import org.json.JSONObject

data class DownloadItem(
    val id: String = UUID.randomUUID().toString(),
    val video: Video,
    val options: MediaOptions,
    val treeUri: String? = null,
    val playlistFolder: String? = null,
    val state: DownloadState = DownloadState.WAITING,
    val percent: Float = 0f,
    val detail: String = "Aguardando na fila",
    val outputUri: String? = null,
    val localSourceUri: String? = null,
) {
    /**
     * WAITING is not counted here, so an item that is only queued is not active;
     * DownloadQueuePolicy checks WAITING separately.
     */
    val active: Boolean
        get() = state in setOf(
            DownloadState.WAITING_NETWORK,
            DownloadState.DOWNLOADING,
            DownloadState.CONVERTING,
            DownloadState.SAVING,
        )

    val retryable: Boolean
        get() = state == DownloadState.FAILED || state == DownloadState.CANCELLED

    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("video", video.toJson())
        .put("options", options.toJson())
        .put("treeUri", treeUri)
        .put("playlistFolder", playlistFolder)
        .put("state", state.name)
        .put("percent", percent.toDouble())
        .put("detail", detail)
        .put("outputUri", outputUri)
        .put("localSourceUri", localSourceUri)

    companion object {
        // An unknown state name makes DownloadState.valueOf throw, while a missing percent reads
        // as 0.
        fun fromJson(value: JSONObject): DownloadItem = DownloadItem(
            id = value.getString("id"),
            video = Video.fromJson(value.getJSONObject("video")),
            options = MediaOptions.fromJson(value.getJSONObject("options")),
            treeUri = value.nullableString("treeUri"),
            playlistFolder = value.nullableString("playlistFolder"),
            state = DownloadState.valueOf(value.getString("state")),
            percent = value.optDouble("percent", 0.0).toFloat(),
            detail = value.optString("detail").let {
                // Only FAILED items have their stored detail passed through friendlyError, wrapped
                // in an IllegalStateException, each time they are loaded.
                if (value.getString("state") == "FAILED")
                    friendlyError(IllegalStateException(it)) else it
            },
            outputUri = value.nullableString("outputUri"),
            localSourceUri = value.nullableString("localSourceUri"),
        )
    }
}
