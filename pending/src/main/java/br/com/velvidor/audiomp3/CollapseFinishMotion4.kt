package br.com.velvidor.audiomp3

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound callable: invoking it runs finishMotion on the given window.
 */
class CollapseFinishMotion4(window: FloatingPlayerWindow) : FunctionReferenceImpl(
    0,
    window,
    FloatingPlayerWindow::class.java,
    "finishMotion",
    "finishMotion()V",
    0,
), () -> Unit {
    override fun invoke() {
        (receiver as FloatingPlayerWindow).finishMotion()
    }
}
