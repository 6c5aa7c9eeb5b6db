/*
 * Passes a set of URI strings to MainViewModel.selectLibraryFiles as a function value.
 */
package br.com.velvidor.audiomp3

class SelectLibraryFilesAction(private val model: MainViewModel) : (Set<String>) -> Unit {
    override operator fun invoke(uris: Set<String>) = model.selectLibraryFiles(uris)
}
