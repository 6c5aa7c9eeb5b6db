package br.com.velvidor.audiomp3

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Groups the library by artist (5), album and artist (6) or folder, then keeps the groups
// whose name or any item title matches the search query.
internal fun groupLibraryItems(
    source: List<LibraryItem>,
    view: MutableIntState,
    query: MutableState<String>
): List<Pair<String, List<LibraryItem>>> {
    // toSortedMap orders groups by plain String comparison, so it is case-sensitive and uppercase
    // names sort before lowercase ones.
    val grouped = source.groupBy {
        when (view.intValue) {
            5 -> it.artist.ifBlank { "Artista desconhecido" }
            // The album key includes the artist, so two albums with the same title by different
            // artists stay in separate groups.
            6 -> "${it.album.ifBlank { "Álbum desconhecido" }} · ${it.artist.ifBlank { "Artista desconhecido" }}"
            else -> it.folder.ifBlank { "Pasta não identificada" }
        }
    }.toSortedMap()
    // An empty query matches every group, because contains("") is always true.
    return grouped
        .filter { (key, value) -> key.contains(query.value, ignoreCase = true) || value.any { item -> item.title.contains(query.value, ignoreCase = true) } }
        .map { it.key to it.value }
}
