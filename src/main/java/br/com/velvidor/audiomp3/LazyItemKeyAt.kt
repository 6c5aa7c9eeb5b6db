/*
 * Maps a list index to its item's key; out-of-range indices throw.
 */
package br.com.velvidor.audiomp3

private class LazyItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
