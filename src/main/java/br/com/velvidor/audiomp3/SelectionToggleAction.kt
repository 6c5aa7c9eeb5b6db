/*
 * Toggles the item's URI whenever invoked and ignores the Boolean it receives.
 */
package br.com.velvidor.audiomp3

internal class SelectionToggleAction(
    private val onToggle: (String) -> Unit,
    private val item: LibraryItem,
) : (Boolean) -> Unit {
                override fun invoke(selected: Boolean) = onToggle(item.uri)
            }
