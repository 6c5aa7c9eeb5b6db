package br.com.velvidor.audiomp3

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import java.io.File
import org.json.JSONArray

/**
 * A null array yields an empty list.
 */
private fun JSONArray?.strings(): List<String> =
    this?.let { array -> List(array.length()) { array.getString(it) } }.orEmpty()

internal fun LibraryItem.asMediaItem(): MediaItem =
    MediaItem.Builder()
        .setMediaId(uri)
        .setUri(Uri.parse(uri))
        .setMimeType(format.mime)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(title)
                .setArtist(artist.ifBlank { "Artista desconhecido" })
                .setAlbumTitle(album.ifBlank { "Álbum desconhecido" })
                .setArtworkUri(
                    localArtwork?.let { Uri.fromFile(File(it)) }
                        ?: thumbnail?.let { Uri.parse(it) },
                )
                .build(),
        )
        .build()

/** Window indices in playback order, following the shuffle order when it is enabled. */
internal fun Player.playbackOrder(): List<Int> {
    val timeline = currentTimeline
    if (timeline.isEmpty) return emptyList()
    return buildList {
        val seen = mutableSetOf<Int>()
        var index = timeline.getFirstWindowIndex(shuffleModeEnabled)
        // The seen set ends the walk if the timeline ever returns to a window already listed.
        while (index != C.INDEX_UNSET && seen.add(index)) {
            add(index)
            // Repeat is forced off so the last window returns INDEX_UNSET instead of wrapping.
            index = timeline.getNextWindowIndex(
                index,
                Player.REPEAT_MODE_OFF,
                shuffleModeEnabled,
            )
        }
    }
}
