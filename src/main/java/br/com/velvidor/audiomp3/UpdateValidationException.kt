/*
 * A plain Exception subclass with only a message, so callers can catch this failure apart from
 * others.
 */
package br.com.velvidor.audiomp3

internal class UpdateValidationException(message: String) : Exception(message)
