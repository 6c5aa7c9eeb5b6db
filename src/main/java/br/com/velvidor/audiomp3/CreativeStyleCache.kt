/*
 * Bundles a speaker style cache, three reusable Paths and a 129-entry unit circle whose last point
 * repeats the first.
 */
package br.com.velvidor.audiomp3

import androidx.compose.ui.graphics.Path
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class CreativeStyleCache {
    val speaker = SpeakerStyleCache()
    val paths = Array(3) { Path() }
    val circleX = FloatArray(129) { cos(it / 128f * PI.toFloat() * 2f) }
    val circleY = FloatArray(129) { sin(it / 128f * PI.toFloat() * 2f) }
}
