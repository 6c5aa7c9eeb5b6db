/*
 * Closes its menu, then hands the single item to the share callback as a one-element list.
 */
package br.com.velvidor.audiomp3

import androidx.compose.runtime.MutableState

internal class ShareItemAction(
    private val onShare: (List<LibraryItem>) -> Unit,
    private val item: LibraryItem,
    private val menu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        onShare(listOf(item))
    }
}
