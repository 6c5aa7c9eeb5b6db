/*
 * Selects a library entry's key as the current group and clears the search text.
 */
package br.com.velvidor.audiomp3

import androidx.compose.runtime.MutableState

internal class GroupSelectAction(
    private val entry: Pair<String, List<LibraryItem>>,
    private val group: MutableState<String?>,
    private val searchText: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Only the pair's key is stored, and its item list goes unread.
        group.value = entry.first
        searchText.value = ""
    }
}
