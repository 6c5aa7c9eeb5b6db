/*
 * Builds the app-wide repositories and media engine once in onCreate, then starts three coroutines
 * on a shared main-thread scope. One re-checks access every minute, one loads downloads and then
 * hands their items to the library, and one prepares the engine and records the outcome as a
 * status. The state flows hold playback and visibility flags for other components.
 */
package br.com.velvidor.audiomp3

import android.app.Application
import androidx.work.Configuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AudioApplication : Application(), Configuration.Provider {
    /**
     * SupervisorJob keeps one failed coroutine here from cancelling the others.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val audioVisualization = AudioVisualization()
    internal val visualSettings by lazy { PlayerVisualSettings(this) }
    internal val playbackActive = MutableStateFlow(false)
    val playerAppVisible = MutableStateFlow(false)
    val playbackServiceActive = MutableStateFlow(false)
    /**
     * These lateinit properties are set only in onCreate, so reading one before that throws.
     */
    lateinit var music: MusicRepository
        private set
    lateinit var repository: DownloadRepository
        private set
    lateinit var engine: MediaEngine
        private set
    lateinit var library: LibraryRepository
        private set
    lateinit var updates: AppUpdates
        private set
    lateinit var deviceEmail: DeviceEmailRepository
        private set
    lateinit var access: AccessRepository
        private set

    /** Drops the last spectrum frame and photo beat once playback stops. */
    fun resetAudioVisualization() {
        audioVisualization.clear()
        audioVisualization.clearPhotoBeat()
    }

    /** WorkManager starts on first use where no startup provider ran (the JVM host runs none). */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        music = MusicRepository(this)
        repository = DownloadRepository(this)
        engine = MediaEngine(this)
        library = LibraryRepository(this)
        deviceEmail = DeviceEmailRepository(this)
        access = AccessRepository(this)
        updates = AppUpdates(this)
        // Re-checks access every minute while the player is visible or VIP features are active.
        scope.launch {
            while (true) {
                // The delay comes first, so the first check happens a minute after start.
                delay(60_000)
                if (playerAppVisible.value || access.state.value.vipFeaturesAvailable) access.check()
            }
        }
        scope.launch {
            // This runs in the same coroutine before library.load, so the library receives the
            // loaded items and not the initial value.
            repository.load()
            library.load(repository.items.value)
        }
        scope.launch {
            try {
                engine.prepare()
                repository.setEngineStatus(true, "Pronto para come\u00e7ar")
            } catch (e: Exception) {
                repository.setEngineStatus(false, e.friendlyError())
            }
        }
    }
}
