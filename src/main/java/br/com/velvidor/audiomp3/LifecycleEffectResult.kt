/*
 * Pause-or-dispose effect result holding a resume/pause scope; its callback only casts that scope
 * to LifecycleOwner and does nothing else.
 */
package br.com.velvidor.audiomp3

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

private class LifecycleEffectResult(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        scope as LifecycleOwner
    }
}
