package br.com.velvidor.audiomp3

/**
 * Sorts newest first: a larger addedAt comes before a smaller one.
 */
internal class LoadAddedAtComparator : Comparator<LibraryItem> {
    override fun compare(first: LibraryItem, second: LibraryItem) =
        second.addedAt.compareTo(first.addedAt)
}
