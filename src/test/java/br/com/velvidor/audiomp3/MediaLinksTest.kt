/*
 * Checks MediaLinks.parse under Robolectric with a plain Application. A plain http(s) link is
 * trimmed and kept with its query. Empty text, text without a scheme, another scheme, user info or
 * an empty host are all refused with the message friendlyError also gives.
 */
package br.com.velvidor.audiomp3

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import android.app.Application
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MediaLinksTest {
    @Test
    fun aPlainHttpLinkIsTakenAsItIs() {
        // Surrounding spaces are dropped, while the query string stays part of the link.
        val link = MediaLinks.parse("  https://media.example/musica.mp3?x=1 ")
        assertEquals(MediaLink("https://media.example/musica.mp3?x=1", false, null, false, false), link)
        assertFalse(MediaLinks.parse("http://127.0.0.1:8000/a.mp4").playlist)
    }

    @Test
    fun inputThatIsNoHttpLinkGetsTheCodesMessage() {
        listOf("", "texto qualquer", "media.example/a.mp3", "ftp://media.example/a.mp3", "https://user@media.example/a", "https:///a")
            .forEach { input ->
                val error = runCatching { MediaLinks.parse(input) }.exceptionOrNull()
                // The input is the assertion text, so a failure names the input that was let
                // through.
                assertEquals(input, "Cole um link válido.", error?.message)
                assertEquals("Cole um link válido.", friendlyError(error!!))
            }
    }
}
