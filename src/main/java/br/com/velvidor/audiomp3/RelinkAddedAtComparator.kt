/*
 * Orders library items newest first by addedAt, for relink sorting.
 */
package br.com.velvidor.audiomp3

internal class RelinkAddedAtComparator : Comparator<LibraryItem> {
    override fun compare(first: LibraryItem, second: LibraryItem): Int =
        second.addedAt.compareTo(first.addedAt)
}
