/*
 * Maps a list index to a content type by passing the video at that position to contentType.
 */
package br.com.velvidor.audiomp3

class VideoItemContentTypes(private val contentType: (Any?) -> Any?, private val items: List<Video>) :
    (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
