/*
 * Immutable readiness flag and user-facing message; the defaults mean not ready yet.
 */
package br.com.velvidor.audiomp3

data class EngineStatus(val ready: Boolean = false, val message: String = "Preparando os componentes do aplicativo…")
