package br.com.velvidor.audiomp3

/**
 * Callback object that forwards to toggle on the given view model.
 */
internal class PlayerToggle(private val receiver: PlaybackViewModel) : () -> Unit {
    override fun invoke() {
        receiver.toggle()
    }
}
