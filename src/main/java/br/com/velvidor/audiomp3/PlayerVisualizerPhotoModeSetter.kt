/*
 * Callable object handing each chosen photo mode to the view model setter.
 */
package br.com.velvidor.audiomp3

internal class PlayerVisualizerPhotoModeSetter(
    private val viewModel: PlaybackViewModel
) : (VisualizerPhotoMode) -> Unit {
    override fun invoke(mode: VisualizerPhotoMode) {
        viewModel.setVisualizerPhotoMode(mode)
    }
}
