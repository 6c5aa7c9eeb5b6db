package br.com.velvidor.audiomp3

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound callable: invoking it runs openApp on the given window.
 */
class OpenAppReference(window: FloatingPlayerWindow) : FunctionReferenceImpl(
    0,
    window,
    FloatingPlayerWindow::class.java,
    "openApp",
    "openApp()V",
    0,
), () -> Unit {
    override fun invoke() {
        (receiver as FloatingPlayerWindow).openApp()
    }
}
