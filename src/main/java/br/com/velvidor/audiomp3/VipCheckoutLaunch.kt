/*
 * A null url marks failure; OpenCheckoutAction then maps error to a message.
 */
package br.com.velvidor.audiomp3

data class VipCheckoutLaunch(
    val url: String? = null,
    val error: String = "",
)
