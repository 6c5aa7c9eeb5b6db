/*
 * Callable object forwarding the photo pulse on/off flag to the view model.
 */
package br.com.velvidor.audiomp3

internal class PlayerVisualizerPhotoPulseToggle(
    private val viewModel: PlaybackViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setPhotoPulseEnabled(enabled)
    }
}
