package br.com.velvidor.audiomp3

/** See [VideoItemNoType]. */
val DownloadItemNoType: (Any?) -> Nothing? = { null }
