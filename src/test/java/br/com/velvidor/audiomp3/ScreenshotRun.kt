package br.com.velvidor.audiomp3

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import br.com.velvidor.audiomp3.stubs.AccessServer
import java.io.File
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start as a person sees it: AudioApplication and MainActivity launched on the
 * Robolectric host, the screen let settle and drawn into a PNG (target/screenshots/main.png, or
 * the path in -Dscreenshot=PATH).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ScreenshotRun {
    @Test
    fun writesTheMainScreen() {
        // The access server's stand-in (it refuses, as the real one does for an unknown device),
        // where the app's access setting points; the device has this machine's network.
        val server = AccessServer()
        val app = ApplicationProvider.getApplicationContext<AudioApplication>()
        app.connectTestDevice()
        app.getSharedPreferences(AccessRepository.PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(AccessRepository.KEY_SERVER, server.url).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Lets the first access check, the engine preparation and the first frames settle.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(100)
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("screenshot") ?: "target/screenshots/main.png").absoluteFile
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        server.close()
        assertTrue(file.length() > 0)
        println("Screenshot: $file")
    }
}
