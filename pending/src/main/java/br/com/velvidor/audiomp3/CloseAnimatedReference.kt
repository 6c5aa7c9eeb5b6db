package br.com.velvidor.audiomp3

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound callable: invoking it runs closeAnimated on the given window.
 */
class CloseAnimatedReference(window: FloatingPlayerWindow) : FunctionReferenceImpl(
    0,
    window,
    FloatingPlayerWindow::class.java,
    "closeAnimated",
    "closeAnimated()V",
    0,
), () -> Unit {
    override fun invoke() {
        (receiver as FloatingPlayerWindow).closeAnimated()
    }
}
