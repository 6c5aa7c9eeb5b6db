/*
 * Exposes MainViewModel.endLibrarySelection as a function value with no arguments.
 */
package br.com.velvidor.audiomp3

class EndLibrarySelectionAction(private val model: MainViewModel) : () -> Unit {
    override operator fun invoke() = model.endLibrarySelection()
}
