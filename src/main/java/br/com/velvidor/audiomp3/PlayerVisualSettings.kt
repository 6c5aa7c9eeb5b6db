/*
 * Holds the player's visual settings as state flows, seeded from the "playback" SharedPreferences
 * and written back whenever a setter accepts a change. Each choice lives in a private mutable
 * flow, and the public view goes through withVip, which combines it with current VIP availability.
 * A locked choice shows a fallback (BARS style, THEME palette, theme tinting off, VIP effects
 * dropped) while the stored choice stays intact and returns when access does. Setters check access
 * first, then update the flow and persist. The visualizer photo is loaded, imported and removed on
 * the app scope, with a busy flag letting only one change run at a time.
 */
package br.com.velvidor.audiomp3

import android.content.Context
import android.net.Uri

import androidx.compose.ui.graphics.ImageBitmap
import androidx.core.content.edit

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/** Estado e preferências visuais do player e visualizador. */
internal class PlayerVisualSettings(private val app: AudioApplication) {
    private val access = app.access.state
    private val vip = access.map { it.vipFeaturesAvailable }.distinctUntilChanged()
    private val playbackPreferences = app.getSharedPreferences("playback", Context.MODE_PRIVATE)
    /**
     * The saved name is preferred over the integer key because the name still matches after
     * entries are reordered.
     */
    private val savedStyleName = playbackPreferences.getString("visualizerStyleName", null)
    private val initialVisualizerStyle = if (savedStyleName != null) {
        VisualizerStyle.entries.firstOrNull { it.name == savedStyleName } ?: VisualizerStyle.BARS
    } else {
        // With no saved name, the legacy integer is read: 9 and 11 become BARS, 10 becomes FLOWER,
        // and any other index with no matching entry also falls back to BARS.
        when (val savedStyle = playbackPreferences.getInt("visualizerStyle", 0)) {
            9, 11 -> VisualizerStyle.BARS
            10 -> VisualizerStyle.FLOWER
            else -> VisualizerStyle.entries.getOrNull(savedStyle) ?: VisualizerStyle.BARS
        }
    }
    /**
     * The style is kept as an ordinal, so selectVisualizer and the public flow work with indices
     * into VisualizerStyle.entries.
     */
    private val mutableVisualizerStyle = MutableStateFlow(initialVisualizerStyle.ordinal)
    /**
     * For example, a stored VIP-only style is shown as BARS's ordinal while VIP is unavailable and
     * reappears unchanged once it comes back. withVip seeds stateIn with a value computed from the
     * current access, so readers get a filtered value before combine emits.
     */
    val visualizerStyle = mutableVisualizerStyle.withVip { style, vipAvailable ->
        style.takeIf { vipAvailable || !VisualizerStyle.entries[it].requiresVip }
            ?: VisualizerStyle.BARS.ordinal
    }
    private val visualizerPhotoStore = VisualizerPhotoStore(app)
    private val mutableVisualizerPhoto = MutableStateFlow(VisualizerPhotoState())
    internal val visualizerPhoto = mutableVisualizerPhoto.asStateFlow()
    private val mutableVisualizerPhotoMode = MutableStateFlow(VisualizerPhotoMode.entries.firstOrNull {
        it.name == playbackPreferences.getString("visualizerPhotoMode", null)
    } ?: VisualizerPhotoMode.WATER)
    internal val visualizerPhotoMode = mutableVisualizerPhotoMode.asStateFlow()
    private val mutablePhotoPulseEnabled = MutableStateFlow(playbackPreferences.getBoolean("photoPulseEnabled", true))
    internal val photoPulseEnabled = mutablePhotoPulseEnabled.asStateFlow()
    private val mutableVisualizerRgb = MutableStateFlow(playbackPreferences.getBoolean("visualizerRgb", true))
    val visualizerRgb = mutableVisualizerRgb.asStateFlow()

    /**
     * With no saved palette name, the older visualizerRgb flag decides. Its default is true, so a
     * fresh install starts on RGB.
     */
    private val mutableVisualizerPalette = MutableStateFlow(
        VisualizerPalette.entries.firstOrNull {
            it.name == playbackPreferences.getString("visualizerPalette", null)
        } ?: if (mutableVisualizerRgb.value) VisualizerPalette.RGB else VisualizerPalette.THEME,
    )
    internal val visualizerPalette = mutableVisualizerPalette.withVip { palette, vipAvailable ->
        palette.takeIf { vipAvailable || !it.requiresVip } ?: VisualizerPalette.THEME
    }
    private val mutableApplyPaletteToTheme = MutableStateFlow(
        playbackPreferences.getBoolean("applyPaletteToTheme", false),
    )
    internal val applyPaletteToTheme = mutableApplyPaletteToTheme.withVip { enabled, vipAvailable -> enabled && vipAvailable }
    /**
     * Each effect is read from its own preference key. Only NETWORK gets a default of true, and
     * only when the legacy glass or ink flag was set.
     */
    private val mutableVisualizerEffects = MutableStateFlow(VisualizerEffect.entries.filter { effect ->
        playbackPreferences.getBoolean(effect.preference, effect == VisualizerEffect.NETWORK &&
            (playbackPreferences.getBoolean("visualizerGlass", false) ||
                playbackPreferences.getBoolean("visualizerInk", false)))
    }.toSet())
    /** Combina seleção persistida e disponibilidade VIP atual. */
    private fun <T> StateFlow<T>.withVip(available: (T, Boolean) -> T): StateFlow<T> =
        combine(vip) { value, vipAvailable -> available(value, vipAvailable) }
            .stateIn(app.scope, SharingStarted.Eagerly, available(value, access.value.vipFeaturesAvailable))
    /**
     * When VIP is unavailable, a new set without VIP effects is emitted. The stored set keeps
     * them, so they come back with access.
     */
    internal val visualizerEffects = mutableVisualizerEffects.withVip { effects, vipAvailable ->
        if (vipAvailable) effects else effects.filterNotTo(mutableSetOf()) { it.requiresVip }
    }

    internal fun setPhotoPulseEnabled(enabled: Boolean) {
        // Photo pulse, photo mode and photo import are all gated by the access rule for
        // PHOTO_RIPPLES.
        if (!canUseStyle(VisualizerStyle.PHOTO_RIPPLES)) return
        mutablePhotoPulseEnabled.value = enabled
        playbackPreferences.edit { putBoolean("photoPulseEnabled", enabled) }
    }

    internal fun setVisualizerPhotoMode(mode: VisualizerPhotoMode) {
        if (!canUseStyle(VisualizerStyle.PHOTO_RIPPLES)) return
        mutableVisualizerPhotoMode.value = mode
        playbackPreferences.edit { putString("visualizerPhotoMode", mode.name) }
        // Choosing a photo mode also switches the visualizer to PHOTO_RIPPLES.
        selectVisualizer(VisualizerStyle.PHOTO_RIPPLES.ordinal)
    }

    private fun canUseStyle(style: VisualizerStyle) = !style.requiresVip || access.value.vipFeaturesAvailable
    /** Seleciona o estilo do visualizador se o acesso atual permitir. */
    fun selectVisualizer(style: Int) {
        // This returns early for an out-of-range index (null) as well as for a style the current
        // access locks.
        if (VisualizerStyle.entries.getOrNull(style)?.let(::canUseStyle) != true) return
        mutableVisualizerStyle.value = style
        // Both keys are written so the name-first lookup at startup finds this choice.
        playbackPreferences.edit {
            putInt("visualizerStyle", style)
            putString("visualizerStyleName", VisualizerStyle.entries[style].name)
        }
    }

    internal fun importVisualizerPhoto(uri: Uri) {
        if (!canUseStyle(VisualizerStyle.PHOTO_RIPPLES)) return
        // The style switches to PHOTO_RIPPLES only after the save succeeds, inside the launched
        // coroutine.
        updateVisualizerPhoto(activateStyle = true) { visualizerPhotoStore.save(uri) }
    }

    /**
     * Removal is not access-gated. Returning null clears the bitmap in the resulting state.
     */
    internal fun removeVisualizerPhoto() = updateVisualizerPhoto {
        visualizerPhotoStore.remove()
        null
    }

    private fun updateVisualizerPhoto(activateStyle: Boolean = false, change: () -> ImageBitmap?) {
        val current = mutableVisualizerPhoto.value
        // A call made while another photo change is running is silently dropped.
        if (current.busy) return
        mutableVisualizerPhoto.value = current.copy(busy = true, error = null)
        app.scope.launch {
            val image = try {
                // The load, save or remove work runs on the IO dispatcher, off the caller's
                // thread.
                withContext(Dispatchers.IO) { change() }
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so the coroutine ends as cancelled instead of being
                // shown as an update error.
                throw cancelled
            } catch (ignored: Exception) {
                // On failure the earlier state comes back, with its bitmap kept and busy false as
                // checked by the guard, plus an error message.
                mutableVisualizerPhoto.value = current.copy(error = "Não foi possível atualizar a foto.")
                return@launch
            }
            // Success replaces the whole state, which resets busy and error.
            mutableVisualizerPhoto.value = VisualizerPhotoState(bitmap = image)
            if (activateStyle) selectVisualizer(VisualizerStyle.PHOTO_RIPPLES.ordinal)
        }
    }

    fun setVisualizerRgb(enabled: Boolean) {
        // The boolean form maps to a palette, so RGB and the palette stay consistent.
        setVisualizerPalette(if (enabled) VisualizerPalette.RGB else VisualizerPalette.THEME)
    }

    internal fun setVisualizerPalette(palette: VisualizerPalette) {
        if (palette.requiresVip && !access.value.vipFeaturesAvailable) return
        mutableVisualizerPalette.value = palette
        // The legacy RGB flag is kept in step with the palette in memory and in preferences.
        mutableVisualizerRgb.value = palette == VisualizerPalette.RGB
        playbackPreferences.edit {
            putString("visualizerPalette", palette.name)
            putBoolean("visualizerRgb", palette == VisualizerPalette.RGB)
        }
    }

    internal fun setApplyPaletteToTheme(enabled: Boolean) {
        // Only enabling is gated, so a user without VIP can always turn this off.
        if (enabled && !access.value.vipFeaturesAvailable) return
        mutableApplyPaletteToTheme.value = enabled
        playbackPreferences.edit { putBoolean("applyPaletteToTheme", enabled) }
    }

    internal fun setVisualizerEffect(effect: VisualizerEffect, enabled: Boolean) {
        // Disabling is always accepted, even for VIP effects.
        if (enabled && effect.requiresVip && !access.value.vipFeaturesAvailable) return
        mutableVisualizerEffects.update { if (enabled) it + effect else it - effect }
        playbackPreferences.edit { putBoolean(effect.preference, enabled) }
    }

    init {
        // The stored photo starts loading at construction, after all properties above are
        // initialized.
        updateVisualizerPhoto { visualizerPhotoStore.load() }
        // The resolved style is written under both keys, completing the migration from the
        // integer-only format.
        playbackPreferences.edit {
            putString("visualizerStyleName", initialVisualizerStyle.name)
            putInt("visualizerStyle", initialVisualizerStyle.ordinal)
        }
        // The legacy glass and ink flags are removed after their effect on NETWORK is saved under
        // NETWORK's own key.
        playbackPreferences.edit {
            remove("visualizerGlass")
            remove("visualizerInk")
            putBoolean(VisualizerEffect.NETWORK.preference, mutableVisualizerEffects.value.contains(VisualizerEffect.NETWORK))
        }
    }
}
