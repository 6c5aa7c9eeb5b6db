package br.com.velvidor.audiomp3

/**
 * Identidade tipada sobre `Boolean`.
 */
internal suspend fun Boolean.passThroughFlag(): Boolean = this
