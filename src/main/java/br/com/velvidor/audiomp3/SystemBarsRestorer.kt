/*
 * Compose effect cleanup that shows the system bars again when the effect leaves composition.
 */
package br.com.velvidor.audiomp3

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class SystemBarsRestorer(private val bars: WindowInsetsControllerCompat?) : DisposableEffectResult {
    override fun dispose() {
        // A null controller makes this a no-op.
        bars?.show(WindowInsetsCompat.Type.systemBars())
    }
}
