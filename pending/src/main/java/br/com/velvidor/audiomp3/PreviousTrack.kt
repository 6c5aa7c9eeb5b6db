package br.com.velvidor.audiomp3

/**
 * Callback object that forwards to previous on the given view model.
 */
internal class PreviousTrack(private val receiver: PlaybackViewModel) : () -> Unit {
    override fun invoke() {
        receiver.previous()
    }
}
