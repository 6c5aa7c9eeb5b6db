/*
 * Holds the announced release, the download flag, percent progress and install readiness.
 */
package br.com.velvidor.audiomp3

data class AppUpdateState(
    val release: AppRelease? = null,
    val downloading: Boolean = false,
    val progress: Int = 0,
    val ready: Boolean = false
)
