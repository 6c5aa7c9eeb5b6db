package br.com.velvidor.audiomp3

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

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
    // polling is cancelled or changeLockScreen throws.
    try {
        // Also proceeds on a non-OK result when the lock wallpaper id has already changed.
        if (
            result.resultCode == Activity.RESULT_OK ||
            placement.lockId != oldLockState.intValue
        ) {
            // Poll a few times until the wallpaper placement reflects the user's pick.
            for (attempt in 0 until 5) {
                // && binds tighter than ||: either a separate lock placement with lock-only
                // requested or a changed lock id, or the last attempt with lock-only still
                // keepable.
                if (
                    placement.separateLock &&
                    (lockOnlyState.value ||
                        placement.lockId != oldLockState.intValue) ||
                    attempt == 4 &&
                    lockOnlyState.value &&
                    placement.canKeepLockOnly
                ) {
                    // keepLockOnly runs only while on home, and only if lock-only was requested or
                    // the home id still matches a known (>= 0) previous id.
                    if (
                        (
                            lockOnlyState.value ||
                                oldHomeState.intValue >= 0 &&
                                placement.homeId == oldHomeState.intValue
                            ) &&
                        placement.onHome
                    ) {
                        changeLockScreen(
                            onMessage = onMessage,
                            placement = placement,
                            homeActiveState = homeActiveState,
                        ) { placement.keepLockOnly() }
                    }
                    break
                }
                // Five attempts with no delay after the last wait at most 400 ms.
                if (attempt < 4) delay(100)
            }
            // separateLock still false means the pick was applied to both screens.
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
