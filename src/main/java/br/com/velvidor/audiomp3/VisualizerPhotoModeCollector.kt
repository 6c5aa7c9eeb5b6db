/*
 * Turns each emitted index into the photo mode at that position and passes it to the callback; an
 * out-of-range index throws.
 */
package br.com.velvidor.audiomp3

import kotlin.enums.EnumEntries
import kotlinx.coroutines.flow.FlowCollector

internal class VisualizerPhotoModeCollector(
    private val onModeChange: (VisualizerPhotoMode) -> Unit,
    private val modes: EnumEntries<VisualizerPhotoMode>
) : FlowCollector<Int> {
    override suspend fun emit(index: Int) {
        onModeChange(modes[index])
    }
}
