package br.com.velvidor.audiomp3

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

class VideoItemContent(
    private val items: List<Video>,
    private val busy: Boolean,
    private val model: MainViewModel,
    private val state: State<MainUiState>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val video = items[i]
        // Reading state.value here recomposes the row when selection changes, and rows ignore taps
        // while busy.
        PlaylistRow(video, video.id in state.value.selected, !busy) { model.toggle(video.id) }
    }
}
