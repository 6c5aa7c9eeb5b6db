package br.com.velvidor.audiomp3

/**
 * Forwards each speed value to setSpeed on the view model unchanged.
 */
private class PlaybackSpeedReference(private val viewModel: PlaybackViewModel) : (Float) -> Unit {
    override fun invoke(value: Float) = viewModel.setSpeed(value)
}
