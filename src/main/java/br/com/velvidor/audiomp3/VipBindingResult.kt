/*
 * Holds a binding reply; the defaults describe an unavailable status with no token.
 */
package br.com.velvidor.audiomp3

data class VipBindingResult(
    val status: String = "unavailable",
    val transferToken: String = "",
    val attemptsLeft: Int = 0,
    val retryAfter: Int = 0,
)
