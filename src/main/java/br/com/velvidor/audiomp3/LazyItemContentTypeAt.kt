/*
 * Wraps a per-item content-type lambda as a lookup by list index; out-of-range indices throw.
 */
package br.com.velvidor.audiomp3

private class LazyItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
