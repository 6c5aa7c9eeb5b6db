/*
 * Maps a list index to a content type by passing the download at that index to contentType.
 */
package br.com.velvidor.audiomp3

class DownloadItemContentTypes(
    private val contentType: (Any?) -> Any?,
    private val items: List<DownloadItem>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
