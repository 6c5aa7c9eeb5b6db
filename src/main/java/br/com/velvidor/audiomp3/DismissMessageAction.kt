/*
 * Adapts MainViewModel.dismissMessage into a function value with no arguments.
 */
package br.com.velvidor.audiomp3

class DismissMessageAction(private val model: MainViewModel) : () -> Unit {
    override operator fun invoke() { model.dismissMessage() }
}
