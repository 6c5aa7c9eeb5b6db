/*
 * Function object passing each chosen MediaOptions value to the view model's setOptions.
 */
package br.com.velvidor.audiomp3

internal class OptionsCardSetOptions(
    private val viewModel: MainViewModel,
) : (MediaOptions) -> Unit {
    override fun invoke(options: MediaOptions) = viewModel.setOptions(options)
}
