package br.com.velvidor.audiomp3

/** Default content type for the playlist items: always none. */
val VideoItemNoType: (Any?) -> Nothing? = { null }
