package br.com.velvidor.audiomp3

/**
 * Callback object that forwards to next on the given view model.
 */
internal class NextTrack(private val receiver: PlaybackViewModel) : () -> Unit {
    override fun invoke() {
        receiver.next()
    }
}
