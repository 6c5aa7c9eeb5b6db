// Stand-in for youtubedl-android's YoutubeDLRequest (com.yausername:youtubedl-android): the options and
// URLs of one yt-dlp run, in the order they were added; they become Debian's yt-dlp command line.
package com.yausername.youtubedl_android

class YoutubeDLRequest(private val urls: List<String>) {
    private val options = mutableListOf<String>()

    fun addOption(option: String): YoutubeDLRequest = apply { options += option }

    fun addOption(option: String, argument: String): YoutubeDLRequest = apply { options += listOf(option, argument) }

    fun addOption(option: String, argument: Number): YoutubeDLRequest = addOption(option, argument.toString())

    internal fun buildCommand(): List<String> = options + urls
}
