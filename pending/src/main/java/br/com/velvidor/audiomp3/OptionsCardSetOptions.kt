package br.com.velvidor.audiomp3

private class OptionsCardSetOptions(
    private val viewModel: MainViewModel,
) : (MediaOptions) -> Unit {
    override fun invoke(p1: MediaOptions) = viewModel.setOptions(p1)
}
