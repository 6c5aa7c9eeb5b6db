/*
 * Keeps the library items that fit the current view and match a case-insensitive search on title,
 * file name, artist or album. Views 2, 3 and 4 order the result by playlist position, recency or
 * play count. Other views use the chosen sort, which defaults to newest-added first.
 */
package br.com.velvidor.audiomp3

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.text.Collator
import java.util.Locale

internal fun filterAndSortLibrary(
    selectedPlaylist: MusicPlaylist?,
    source: List<LibraryItem>,
    relevantFavorites: Set<String>,
    relevantHistory: Map<String, ListeningRecord>,
    view: MutableIntState,
    group: MutableState<String?>,
    query: MutableState<String>,
    sort: MutableIntState,
): List<LibraryItem> {
    // Maps each playlist URI to its index. A duplicated URI keeps its last index. With no playlist
    // the map is empty, so view 2 shows nothing.
    val playlistPositions =
        (selectedPlaylist?.uris ?: emptyList())
            .withIndex()
            .associate { (index, uri) -> uri to index }
    // PRIMARY strength makes the title and artist sorts ignore case and accents.
    val collator =
        Collator.getInstance(Locale.getDefault()).apply { strength = Collator.PRIMARY }

    return source.filter { item ->
        val matchesView =
            when (view.intValue) {
                1 -> item.uri in relevantFavorites
                2 -> item.uri in playlistPositions
                3 -> (relevantHistory[item.uri]?.lastPlayed ?: 0L) > 0L
                4 -> (relevantHistory[item.uri]?.count ?: 0) > 0
                // Views 5 to 7 keep only items whose groupKey equals the chosen group, or every
                // item when no group is chosen.
                5, 6, 7 -> group.value == null || groupKey(view, item) == group.value
                else -> true
            }
        matchesView &&
            (query.value.isBlank() ||
                listOf(item.title, item.fileName, item.artist, item.album).any {
                    it.contains(query.value, ignoreCase = true)
                })
    }.let { filtered ->
        when {
            // The Int.MAX_VALUE fallback never applies, since the filter kept only listed URIs.
            view.intValue == 2 -> filtered.sortedBy { playlistPositions[it.uri] ?: Int.MAX_VALUE }
            view.intValue == 3 -> filtered.sortedByDescending {
                relevantHistory[it.uri]?.lastPlayed ?: 0L
            }
            view.intValue == 4 -> filtered.sortedWith(
                compareByDescending<LibraryItem> { relevantHistory[it.uri]?.count ?: 0 }
                    .thenByDescending { relevantHistory[it.uri]?.lastPlayed ?: 0L }
            )
            // The sort value is only read outside views 2, 3 and 4.
            sort.intValue == 1 -> filtered.sortedWith(compareBy(collator) { it.title })
            sort.intValue == 2 -> filtered.sortedWith(compareBy(collator) { it.artist })
            sort.intValue == 3 -> filtered.sortedByDescending { it.duration }
            sort.intValue == 4 -> filtered.sortedByDescending { it.sizeBytes }
            else -> filtered.sortedByDescending { it.addedAt }
        }
    }
}
