// Stand-in for youtubedl-android's YoutubeDLResponse: what one yt-dlp run wrote to stdout.
package com.yausername.youtubedl_android

class YoutubeDLResponse(val out: String)
