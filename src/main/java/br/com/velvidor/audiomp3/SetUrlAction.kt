/*
 * Passes each new URL string to MainViewModel.setUrl as a function value.
 */
package br.com.velvidor.audiomp3

class SetUrlAction(private val model: MainViewModel) : (String) -> Unit {
    override operator fun invoke(value: String) = model.setUrl(value)
}
