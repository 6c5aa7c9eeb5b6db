/*
 * Passes a URI string to MainViewModel.toggleLibraryFile as a function value.
 */
package br.com.velvidor.audiomp3

class ToggleLibraryFileAction(private val model: MainViewModel) : (String) -> Unit {
    override operator fun invoke(uri: String) = model.toggleLibraryFile(uri)
}
