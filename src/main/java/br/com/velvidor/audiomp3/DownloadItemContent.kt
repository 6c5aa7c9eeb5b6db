/*
 * Builds the item renderer for a lazy list of downloads, indexed by position, drawing each entry
 * as a DownloadCard and passing it !busy. A tap plays the finished file.
 */
package br.com.velvidor.audiomp3

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

fun DownloadItemContent(
    items: List<DownloadItem>,
    model: MainViewModel,
    busy: Boolean,
    playback: PlaybackViewModel,
    library: State<List<LibraryItem>>,
): @Composable LazyItemScope.(Int) -> Unit = { i ->
        val item = items[i]
        DownloadCard(item, model, library.value, !busy) {
            // A download with no output URI has nothing to play, so the tap returns without doing
            // anything.
            val uri = item.outputUri ?: return@DownloadCard
            // Prefer the library entry for this file; otherwise build one from the download.
            val itemToPlay = library.value.firstOrNull { it.uri == uri }
                ?: LibraryItem(uri, item.video.title, item.detail, item.options.format, item.video.duration, item.video.thumbnail)
            playback.play(itemToPlay)
        }
}
