/*
 * Callable object passing each toggle value to the view model's palette-theme setter.
 */
package br.com.velvidor.audiomp3

internal class PaletteCarouselApplyPaletteToggle(
    private val viewModel: PlaybackViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setApplyPaletteToTheme(enabled)
    }
}
