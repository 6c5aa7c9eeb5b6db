/*
 * Builds the renderer for one playlist row per index. A row is marked selected when its video id
 * is in state's selected set, and a tap toggles that id.
 */
package br.com.velvidor.audiomp3

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

fun VideoItemContent(
    items: List<Video>,
    busy: Boolean,
    model: MainViewModel,
    state: State<MainState>,
): @Composable LazyItemScope.(Int) -> Unit = { i ->
        val video = items[i]
        PlaylistRow(video, video.id in state.value.selected, !busy) { model.toggle(video.id) }
}
