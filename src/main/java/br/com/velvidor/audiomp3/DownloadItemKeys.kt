/*
 * Turns a list index into a key by applying key to the download at that position.
 */
package br.com.velvidor.audiomp3

class DownloadItemKeys(private val key: (DownloadItem) -> Any, private val items: List<DownloadItem>) :
    (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
