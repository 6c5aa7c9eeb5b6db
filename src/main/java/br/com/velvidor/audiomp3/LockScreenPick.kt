/*
 * Drives the settings tab's live-wallpaper buttons through the system wallpaper preview.
 * rememberWallpaperPlacementControls records the lock and home wallpaper ids, marks the controls
 * busy and launches the preview. When the preview returns, applyLockScreenPick polls the
 * placement, may move the visualizer to the lock screen alone via changeWallpaper, and then clears
 * the busy flag. The recorded states are written before launch and read only in the result
 * handler, so they carry the request across the activity round trip.
 */
package br.com.velvidor.audiomp3

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.IOException

/**
 * State and actions behind the wallpaper buttons of the settings tab: [choose] opens the system
 * preview of the visualizer, [lockScreenOnly] does the same and then keeps it on the lock screen
 * only, [disable] clears it from both screens.
 */
class WallpaperPlacementControls internal constructor(
    val placement: PlayXWallpaperPlacement,
    private val busyState: MutableState<Boolean>,
    private val homeActiveState: MutableState<Boolean>,
    val choose: () -> Unit,
    val lockScreenOnly: () -> Unit,
    val disable: () -> Unit,
) {
    val busy: Boolean get() = busyState.value
    val homeActive: Boolean get() = homeActiveState.value
}

@Composable
fun rememberWallpaperPlacementControls(onMessage: (String) -> Unit): WallpaperPlacementControls {
    val context = LocalContext.current
    val placement = remember(context) { PlayXWallpaperPlacement(context) }
    // The controls below are remembered once per placement and launcher, so they reach the newest
    // onMessage through this state.
    val latestOnMessage = rememberUpdatedState(onMessage)
    val scope = rememberCoroutineScope()
    val oldLockState = remember { mutableIntStateOf(-1) }
    val oldHomeState = remember { mutableIntStateOf(-1) }
    val lockOnlyState = remember { mutableStateOf(false) }
    val busyState = remember { mutableStateOf(false) }
    // Seeded from the placement and refreshed after every change, so the home flag shown in the UI
    // follows the system.
    val homeActiveState = remember(placement) { mutableStateOf(placement.onHome) }
    // The handling coroutine belongs to the composition; if the composition leaves mid-poll,
    // cancellation still runs the cleanup in applyLockScreenPick.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        scope.launch {
            applyLockScreenPick(
                result, placement, { latestOnMessage.value(it) },
                oldLockState, lockOnlyState, oldHomeState, homeActiveState, busyState,
            )
        }
    }
    return remember(placement, launcher) {
        fun pick(lockOnly: Boolean) {
            // Taps while a preview is pending are ignored; busy clears only once the result has
            // been handled.
            if (busyState.value) return
            if (!placement.supported) {
                latestOnMessage.value("Este aparelho não permite papel de parede animado.")
                return
            }
            oldLockState.intValue = placement.lockId
            // The home id is recorded only if the visualizer is currently on home, otherwise -1,
            // so later checks can tell an unchanged home wallpaper from one that was never set.
            oldHomeState.intValue = if (placement.onHome) placement.homeId else -1
            lockOnlyState.value = lockOnly
            busyState.value = true
            launcher.launch(placement.preview())
        }
        WallpaperPlacementControls(
            placement,
            busyState,
            homeActiveState,
            choose = { pick(lockOnly = false) },
            lockScreenOnly = { pick(lockOnly = true) },
            disable = {
                changeWallpaper({ latestOnMessage.value(it) }, placement, homeActiveState) { placement.disable() }
            },
        )
    }
}

/**
 * Runs one change of the system wallpaper; a refusal of the system becomes a message. The home
 * state is read again afterwards in either case.
 */
private inline fun changeWallpaper(
    onMessage: (String) -> Unit,
    placement: PlayXWallpaperPlacement,
    homeActiveState: MutableState<Boolean>,
    change: () -> Unit,
) {
    try {
        change()
    } catch (_: IOException) {
        onMessage("Não foi possível alterar o papel de parede.")
    } catch (_: SecurityException) {
        onMessage("Não foi possível alterar o papel de parede.")
    }
    homeActiveState.value = placement.onHome
}

private suspend fun applyLockScreenPick(
    result: ActivityResult,
    placement: PlayXWallpaperPlacement,
    onMessage: (String) -> Unit,
    oldLockState: MutableIntState,
    lockOnlyState: MutableState<Boolean>,
    oldHomeState: MutableIntState,
    homeActiveState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
) {
    // The finally block resets the flags and re-syncs homeActive from the placement even if
    // polling is cancelled or changeWallpaper throws.
    try {
        // A non-OK result still counts when the lock wallpaper id changed anyway.
        if (
            result.resultCode == Activity.RESULT_OK ||
            placement.lockId != oldLockState.intValue
        ) {
            // Poll a few times until the wallpaper placement reflects the user's pick.
            for (attempt in 0 until 5) {
                // && binds tighter than ||: stop once there is a separate lock wallpaper and
                // either lock-only was asked or the lock id changed, or, on the fifth try, when
                // lock-only was asked and the placement can keep it there.
                if (
                    placement.separateLock &&
                    (lockOnlyState.value ||
                        placement.lockId != oldLockState.intValue) ||
                    attempt == 4 &&
                    lockOnlyState.value &&
                    placement.canKeepLockOnly
                ) {
                    // Home is cleared only while the visualizer shows there and either lock-only
                    // was asked or home still has the id recorded before the pick, e.g. old home 7
                    // and current 7.
                    if (
                        (
                            lockOnlyState.value ||
                                oldHomeState.intValue >= 0 &&
                                placement.homeId == oldHomeState.intValue
                            ) &&
                        placement.onHome
                    ) {
                        changeWallpaper(
                            onMessage = onMessage,
                            placement = placement,
                            homeActiveState = homeActiveState,
                        ) { placement.keepLockOnly() }
                    }
                    break
                }
                // There is no wait after the last try, so polling lasts at most about 400 ms.
                if (attempt < 4) delay(100)
            }
            // Lock-only was asked but both screens still share one wallpaper, so the user is told
            // to pick the lock screen alone in the preview.
            if (lockOnlyState.value && !placement.separateLock) {
                onMessage("Selecione somente a tela de bloqueio na prévia do Android.")
            }
        }
    } finally {
        lockOnlyState.value = false
        busyState.value = false
        homeActiveState.value = placement.onHome
    }
}
