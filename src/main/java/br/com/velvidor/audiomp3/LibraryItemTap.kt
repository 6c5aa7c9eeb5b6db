/*
 * Handles a tap on a library row: in selection mode it toggles the item's URI, otherwise it plays
 * the item together with the displayed list.
 */
package br.com.velvidor.audiomp3

internal class LibraryItemTap(
    private val selecting: Boolean,
    private val onToggle: (String) -> Unit,
    private val item: LibraryItem,
    private val playback: PlaybackViewModel,
    private val displayed: List<LibraryItem>,
) : () -> Unit {
        override fun invoke() {
            if (selecting) onToggle(item.uri) else playback.play(item, displayed)
        }
    }
