package br.com.velvidor.audiomp3

import android.graphics.PixelFormat
import android.media.ImageReader
import android.os.Looper
import android.service.wallpaper.WallpaperService
import androidx.media3.common.C
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin

/** The live wallpaper engine draws the spectrum of what plays. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VisualizerWallpaperTest {
    private val app get() = ApplicationProvider.getApplicationContext<AudioApplication>()

    @Test
    fun engineDrawsFramesWhileATrackPlaysAndLetsGoWhenHidden() {
        val service = Robolectric.setupService(VisualizerWallpaperService::class.java)
        val engine = service.onCreateEngine()
        // The system hands the engine a surface; here it is an image reader's.
        val reader = ImageReader.newInstance(160, 320, PixelFormat.RGBA_8888, 64)
        engine.surfaceHolder.surface.transferFrom(reader.surface)
        // The window manager allows drawing once it has attached the surface.
        WallpaperService.Engine::class.java.getDeclaredField("mDrawingAllowed")
            .apply { isAccessible = true }.setBoolean(engine, true)
        engine.onSurfaceChanged(engine.surfaceHolder, PixelFormat.RGBA_8888, 160, 320)
        engine.onVisibilityChanged(true)
        // What PlaybackService reports while a track plays, and the tone it sends down the audio chain.
        app.playbackActive.value = true
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(app.audioVisualization.active)
        val sink = AudioSpectrumSink(app.audioVisualization)
        sink.flush(44_100, 1, C.ENCODING_PCM_16BIT)
        var sample = 0
        val frames = List(3) {
            repeat(4) {
                val buffer = ByteBuffer.allocate(1470 * 2).order(ByteOrder.LITTLE_ENDIAN)
                repeat(1470) {
                    val t = sample++ / 44_100f
                    buffer.putShort((sin(2f * PI.toFloat() * 110f * t) * (0.2f + 0.6f * sin(t * 9f).let { it * it }) * 32767f).toInt().toShort())
                }
                buffer.flip()
                sink.handleBuffer(buffer)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33))
            }
            // The posted frames queue up in the reader, oldest first.
            val image = reader.acquireNextImage()
            assertNotNull("no frame was posted", image)
            val plane = image!!.planes[0].buffer
            val pixels = IntArray(plane.remaining() / 4) { plane.getInt(it * 4) }
            image.close()
            pixels
        }
        // A drawn frame is more than the background colour, and the spectrum moves between frames.
        assertTrue(frames.last().distinct().size > 2)
        assertFalse(frames.first().contentEquals(frames.last()))

        engine.onVisibilityChanged(false)
        assertFalse(app.audioVisualization.active)
    }
}
