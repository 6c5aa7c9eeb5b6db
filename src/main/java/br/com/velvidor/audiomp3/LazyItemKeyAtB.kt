package br.com.velvidor.audiomp3

private class LazyItemKeyAtB(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Same lookup as LazyItemKeyAt: index to the item's key, and an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
