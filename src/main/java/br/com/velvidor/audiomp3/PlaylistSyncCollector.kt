/*
 * Syncs the player queue with each emitted library list: entries matching an item's uri or
 * previous uri are rebuilt from it, and duplicates of one id are cut to a single entry, preferring
 * the current one.
 */
package br.com.velvidor.audiomp3

import kotlinx.coroutines.flow.FlowCollector

internal class PlaylistSyncCollector(
    private val owner: PlaybackService,
) : FlowCollector<List<LibraryItem>> {
    override suspend fun emit(value: List<LibraryItem>) {
        val itemsByUri = value.associateBy(LibraryItem::uri)
        // When several items list the same previous uri, toMap keeps the last of them.
        val previousItemsByUri = value.flatMap { item -> item.previousUris.map { it to item } }.toMap()
        val oldItems = List(owner.player.mediaItemCount) { index ->
            owner.player.getMediaItemAt(index)
        }
        val updatedItems = oldItems.map { mediaItem ->
            itemsByUri[mediaItem.mediaId]
                ?: previousItemsByUri[mediaItem.mediaId]
                ?: return@map mediaItem
            val item = itemsByUri[mediaItem.mediaId]
                ?: previousItemsByUri.getValue(mediaItem.mediaId)
            item.asMediaItem()
        }
        val updatedIndexesByUri = updatedItems
            .mapIndexed { index, mediaItem -> mediaItem.mediaId to index }
            .groupBy({ it.first }) { it.second }
        // Example: an id at indexes 1 and 4 with current index 4 keeps 4; otherwise it keeps the
        // first, 1.
        val selectedIndexesByUri = updatedIndexesByUri.mapValues { (_, indexes) ->
            indexes.firstOrNull { it == owner.player.currentMediaItemIndex } ?: indexes.first()
        }
        // Walks backwards so removals never shift indexes still to be visited.
        for (index in oldItems.indices.reversed()) {
            val oldItem = oldItems[index]
            val updatedItem = updatedItems[index]
            if (selectedIndexesByUri[updatedItem.mediaId] == index) {
                if (oldItem.mediaId != updatedItem.mediaId || oldItem.mediaMetadata != updatedItem.mediaMetadata) {
                    owner.player.replaceMediaItem(index, updatedItem)
                }
            } else {
                owner.player.removeMediaItem(index)
            }
        }
    }
}
