/*
 * Gives each list index the key that key produces for the video at that position.
 */
package br.com.velvidor.audiomp3

class VideoItemKeys(private val key: (Video) -> Any, private val items: List<Video>) :
    (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
