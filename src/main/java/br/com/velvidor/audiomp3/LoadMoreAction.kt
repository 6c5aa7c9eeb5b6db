/*
 * Exposes MainViewModel.loadMore as a function value with no arguments.
 */
package br.com.velvidor.audiomp3

class LoadMoreAction(private val model: MainViewModel) : () -> Unit {
    override operator fun invoke() = model.loadMore()
}
