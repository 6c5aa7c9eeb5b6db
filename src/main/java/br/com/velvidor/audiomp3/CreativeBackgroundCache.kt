/*
 * Holds a reusable Path and 120 fixed seed coordinates in [0, 1).
 */
package br.com.velvidor.audiomp3

import androidx.compose.ui.graphics.Path

class CreativeBackgroundCache {
    val path = Path()
    val seedX = FloatArray(120) { (it * 0.618034f + .17f) % 1f }
    val seedY = FloatArray(120) { (it * 0.754878f + .31f) % 1f }
}
