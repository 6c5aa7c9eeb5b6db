/*
 * Begins a selection from an item by first clearing focus and then passing the item's URI to
 * onBeginSelection.
 */
package br.com.velvidor.audiomp3

import androidx.compose.ui.focus.FocusManager

internal class SelectionStartAction(
    private val focus: FocusManager,
    private val onBeginSelection: (String) -> Unit,
    private val item: LibraryItem,
) : () -> Unit {
                    override fun invoke() {
                        focus.clearFocus()
                        onBeginSelection(item.uri)
                    }
                }
