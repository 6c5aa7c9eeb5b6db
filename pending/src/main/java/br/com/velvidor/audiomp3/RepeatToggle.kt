package br.com.velvidor.audiomp3

/**
 * Callback object that forwards to toggleRepeat on the given view model.
 */
internal class RepeatToggle(private val receiver: PlaybackViewModel) : () -> Unit {
    override fun invoke() {
        receiver.toggleRepeat()
    }
}
