package br.com.velvidor.audiomp3

/**
 * Unlike require(), a failure throws UpdateValidationException rather than
 * IllegalArgumentException.
 */
internal fun validateUpdate(condition: Boolean, message: String) {
    if (!condition) throw UpdateValidationException(message)
}
