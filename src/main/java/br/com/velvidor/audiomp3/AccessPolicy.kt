/*
 * Access timing constants in seconds; VIP_OFFLINE_SECONDS is 604,800, seven days.
 */
package br.com.velvidor.audiomp3

private const val ACCESS_REFRESH_SECONDS = 86_400L

const val VIP_OFFLINE_SECONDS = 7L * 86_400L
