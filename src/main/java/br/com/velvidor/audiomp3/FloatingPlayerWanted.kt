/*
 * The floating player is wanted only when not managed, enabled in settings, VIP-available, and
 * already wanted or visible.
 */
package br.com.velvidor.audiomp3

internal fun PlaybackService.floatingPlayerWanted(
    isManaged: Boolean,
    settings: MusicSettings,
    accessState: AccessState,
    wasWanted: Boolean,
): Boolean = if (
    isManaged ||
    !settings.floatingPlayer ||
    !accessState.vipFeaturesAvailable
) {
    false
} else {
    wasWanted || floatingPlayer.isVisible
}
