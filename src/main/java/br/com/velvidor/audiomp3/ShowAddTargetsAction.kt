/*
 * Closes its menu, then sets the shared addTargets state to a one-element list of this item,
 * replacing any earlier value.
 */
package br.com.velvidor.audiomp3

import androidx.compose.runtime.MutableState

internal class ShowAddTargetsAction(
    private val item: LibraryItem,
    private val menu: MutableState<Boolean>,
    private val addTargets: MutableState<List<LibraryItem>?>
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        addTargets.value = listOf(item)
    }
}
