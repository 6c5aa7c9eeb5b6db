package br.com.velvidor.audiomp3

import kotlinx.coroutines.flow.FlowCollector

internal class PlaybackSettingsCollector(
    private val owner: PlaybackService,
) : FlowCollector<MusicSettings> {
    override suspend fun emit(value: MusicSettings) {
        // Each player property is written only when it differs from the incoming value, so
        // unchanged settings cause no player calls.
        if (owner.player.shuffleModeEnabled != value.shuffle) {
            owner.player.shuffleModeEnabled = value.shuffle
        }
        if (owner.player.repeatMode != value.repeat) {
            owner.player.repeatMode = value.repeat
        }
        if (owner.player.playbackParameters.speed != value.speed) {
            owner.player.setPlaybackSpeed(value.speed)
        }
        owner.equalizer.update(value)
        // A crossfade of zero seconds ends any fade already running.
        if (value.crossfadeSeconds == 0) {
            owner.finishFade()
        }
        // A janela flutuante pode ainda não ter sido criada.
        val floatingPlayer = try {
            owner.floatingPlayer
        } catch (e: UninitializedPropertyAccessException) {
            null
        }
        floatingPlayer?.update()
    }
}
