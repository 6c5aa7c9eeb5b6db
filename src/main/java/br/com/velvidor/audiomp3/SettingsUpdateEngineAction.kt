/*
 * No-argument function object that calls the view model's updateEngine.
 */
package br.com.velvidor.audiomp3

internal class SettingsUpdateEngineAction(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.updateEngine()
}
