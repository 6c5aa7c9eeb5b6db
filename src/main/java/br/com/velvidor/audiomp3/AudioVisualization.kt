/*
 * Gates visualization frames and photo beats on whether any surface is showing them. Player and
 * floating flags plus a set of spectrum owners decide `active`, and a separate owner set decides
 * `photoBeatActive`. Publishing is ignored while inactive, and going inactive resets each stream
 * to an empty frame or null.
 */
package br.com.velvidor.audiomp3

import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Broadcasts playback visualization only while an app surface is displaying it. */
class AudioVisualization {
    private var playerActive = false
    private var floatingActive = false
    /**
     * Owners are kept in sets, so adding the same owner twice counts once and a single removal
     * releases it.
     */
    private val spectrumOwners = mutableSetOf<Any>()
    private val photoBeatOwners = mutableSetOf<Any>()
    /**
     * Volatile so the spectrum sink and the playback loop can read the flag without taking the lock.
     */
    @Volatile
    var active: Boolean = false
        private set
    @Volatile
    internal var photoBeatActive: Boolean = false
        private set

    private val mutableFrame = MutableStateFlow(AudioVisualizationFrame())
    val frame: StateFlow<AudioVisualizationFrame> = mutableFrame.asStateFlow()
    private val mutablePhotoBeat = MutableStateFlow<PhotoBeat?>(null)
    internal val photoBeat: StateFlow<PhotoBeat?> = mutablePhotoBeat.asStateFlow()

    @Synchronized
    internal fun setPhotoBeatActive(owner: Any, active: Boolean) {
        if (active) photoBeatOwners += owner else photoBeatOwners -= owner
        photoBeatActive = photoBeatOwners.isNotEmpty()
        // Resetting on the last release keeps the StateFlow from holding an old beat for the next
        // owner that attaches.
        if (!photoBeatActive) clearPhotoBeat()
    }

    @Synchronized
    internal fun publishPhotoBeat(strength: Float) {
        if (photoBeatActive) {
            mutablePhotoBeat.value = PhotoBeat(SystemClock.elapsedRealtime(), strength)
        }
    }

    /**
     * This resets the beat without touching the owner set or photoBeatActive.
     */
    internal fun clearPhotoBeat() {
        mutablePhotoBeat.value = null
    }

    @Synchronized
    fun setActive(value: Boolean) {
        playerActive = value
        updateActive()
    }

    @Synchronized
    fun setFloatingActive(value: Boolean) {
        floatingActive = value
        updateActive()
    }

    @Synchronized
    internal fun setSpectrumActive(owner: Any, value: Boolean) {
        if (value) spectrumOwners += owner else spectrumOwners -= owner
        updateActive()
    }

    private fun updateActive() {
        // Example: with the player off, floating off and one spectrum owner, this stays active
        // until that owner is removed.
        active = playerActive || floatingActive || spectrumOwners.isNotEmpty()
        if (!active) clear()
    }

    @Synchronized
    fun publish(value: AudioVisualizationFrame) {
        // Frames sent while inactive are dropped, so collectors keep the empty frame that clear
        // set.
        if (active) mutableFrame.value = value
    }

    fun clear() {
        mutableFrame.value = AudioVisualizationFrame()
    }
}
