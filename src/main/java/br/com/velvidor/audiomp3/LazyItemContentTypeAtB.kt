package br.com.velvidor.audiomp3

private class LazyItemContentTypeAtB(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Same as LazyItemContentTypeAt, and an out-of-range index throws here too.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
