package br.com.velvidor.audiomp3

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun showControlsWhenPlaying(state: State<PlaybackState>, controlsVisible: MutableState<Boolean>) {
    val playbackState = state.value
    // Paused or buffering playback forces controls visible; otherwise visibility stays unchanged.
    if (!playbackState.playing || playbackState.buffering) {
        controlsVisible.value = true
    }
}
