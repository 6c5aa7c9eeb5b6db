/*
 * Wraps MainViewModel.beginLibrarySelection as a function value that takes a URI string.
 */
package br.com.velvidor.audiomp3

class BeginLibrarySelectionAction(private val model: MainViewModel) : (String) -> Unit {
    override operator fun invoke(uri: String) = model.beginLibrarySelection(uri)
}
