/*
 * Ends an animation only if its captured version still equals the window's motionVersion;
 * otherwise it does nothing. On a match it clears motion and transitioning, then runs complete.
 */
package br.com.velvidor.audiomp3

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

internal class MotionEndListener(
    private val version: Int,
    private val window: FloatingPlayerWindow,
    private val complete: () -> Unit,
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        if (version != window.motionVersion) return
        window.motion = null
        window.transitioning = false
        complete()
    }
}
