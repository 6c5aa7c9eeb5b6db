package br.com.velvidor.audiomp3

enum class MediaFormat(val extension: String, val mime: String) {
    MP3("mp3", "audio/mpeg"),
    MP4("mp4", "video/mp4"),
    MKV("mkv", "video/x-matroska"),
}
