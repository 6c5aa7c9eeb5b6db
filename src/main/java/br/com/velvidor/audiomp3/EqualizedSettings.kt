/*
 * Restricts the settings' equalizer to the given VIP access, using the service equalizer's
 * frequencies.
 */
package br.com.velvidor.audiomp3

internal suspend fun PlaybackService.equalizedSettings(
    settings: MusicSettings,
    isVip: Boolean,
): MusicSettings = settings.equalizerForAccess(isVip, equalizer.frequencies)
