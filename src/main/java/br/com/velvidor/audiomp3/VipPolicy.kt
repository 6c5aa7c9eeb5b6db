/*
 * Decides which download options and visualizer choices need VIP, and downgrades options for users
 * without it. The MediaOptions check and availableWithVip share the free limits of 192 for MP3
 * bitrate and 720 for MP4 height, with MKV always counted as VIP. Options downgraded by
 * availableWithVip therefore never report requiresVip.
 */
package br.com.velvidor.audiomp3

const val FREE_AUDIO_BITRATE = 192
const val FREE_VIDEO_HEIGHT = 720

const val VIP_REQUIRED = "Este recurso precisa do PlayX VIP."

val MediaOptions.requiresVip: Boolean
    get() {
        return when (format) {
            MediaFormat.MP3 -> bitrate > FREE_AUDIO_BITRATE
            // A missing height counts as 0, so it is free.
            MediaFormat.MP4 -> (height ?: 0) > FREE_VIDEO_HEIGHT
            MediaFormat.MKV -> true
        }
    }

fun MediaOptions.availableWithVip(vip: Boolean): MediaOptions {
    if (vip) return this
    // MKV falls back to MP4, and both caps apply whatever the format; for example 320 becomes 192
    // and 1080 becomes 720, while a null height stays null.
    val freeFormat = if (format == MediaFormat.MKV) MediaFormat.MP4 else format
    val freeBitrate = bitrate.coerceAtMost(FREE_AUDIO_BITRATE)
    val freeHeight = height?.coerceAtMost(FREE_VIDEO_HEIGHT)
    return copy(format = freeFormat, bitrate = freeBitrate, height = freeHeight)
}

val DownloadItem.requiresVip: Boolean
    get() = options.requiresVip || playlistFolder != null

val VisualizerStyle.requiresVip: Boolean
    get() = when (this) {
        VisualizerStyle.CURVED_CIRCLE,
        VisualizerStyle.WATER_RIPPLES,
        VisualizerStyle.LIQUID_CORE,
        VisualizerStyle.DUAL_WATER_RIPPLES,
        VisualizerStyle.ORBITAL,
        VisualizerStyle.FLOWER,
        VisualizerStyle.PRISM,
        VisualizerStyle.SPEAKER,
        VisualizerStyle.PHOTO_RIPPLES -> true
        else -> false
    }

val VisualizerEffect.requiresVip: Boolean
    get() = when (this) {
        VisualizerEffect.BIOLUMINESCENCE,
        VisualizerEffect.SILK,
        VisualizerEffect.ECLIPSE,
        VisualizerEffect.TRAIL,
        VisualizerEffect.SHOCKWAVES,
        VisualizerEffect.AURORA,
        VisualizerEffect.HALO,
        VisualizerEffect.FIREFLIES,
        VisualizerEffect.CONTOURS -> true
        else -> false
    }

val VisualizerPalette.requiresVip: Boolean
    get() = when (this) {
        // Only these four palettes are free, so any palette not listed here needs VIP.
        VisualizerPalette.THEME,
        VisualizerPalette.LAVENDER,
        VisualizerPalette.CARNIVAL,
        VisualizerPalette.TROPICAL -> false
        else -> true
    }
