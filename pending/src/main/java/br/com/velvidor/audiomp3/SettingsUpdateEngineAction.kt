package br.com.velvidor.audiomp3

private class SettingsUpdateEngineAction(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.updateEngine()
}
