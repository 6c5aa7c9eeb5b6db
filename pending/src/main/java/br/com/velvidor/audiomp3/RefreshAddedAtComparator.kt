package br.com.velvidor.audiomp3

/**
 * Newest first: the arguments are swapped so addedAt sorts in descending order.
 */
internal class RefreshAddedAtComparator : Comparator<LibraryItem> {
    override fun compare(first: LibraryItem, second: LibraryItem): Int =
        second.addedAt.compareTo(first.addedAt)
}
