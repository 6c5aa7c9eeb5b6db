package br.com.velvidor.audiomp3

/**
 * Callback object that forwards to stop on the given view model.
 */
internal class MiniPlayerStop(private val receiver: PlaybackViewModel) : () -> Unit {
    override fun invoke() {
        receiver.stop()
    }
}
