package br.com.velvidor.audiomp3

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

internal suspend fun hideControlsAfterTimeout(
    controlsTimeout: Long,
    controlsVisible: MutableState<Boolean>,
    state: State<PlaybackState>,
    touching: MutableState<Boolean>,
    seeking: MutableState<Float?>,
    musicModalOpen: MutableState<Boolean>
) {
    // Hides only during steady playback with no touch, drag or open modal.
    if (controlsVisible.value &&
        state.value.playing &&
        !state.value.buffering &&
        !touching.value &&
        seeking.value == null &&
        !musicModalOpen.value
    ) {
        // Conditions are checked once, before the wait, and not again after it.
        delay(controlsTimeout)
        controlsVisible.value = false
    }
}
