/*
 * Shares an LRU cache holding four meshes and two 129-entry tables: a three-period sine damped
 * toward both ends, and its absolute value.
 */
package br.com.velvidor.audiomp3

import android.util.LruCache
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

internal object LiquidMeshResources {
    val geometry = LruCache<LiquidMeshKey, LiquidMesh>(4)

    val displacement = FloatArray(129) { index ->
        val unit = index / 64f - 1f
        val innerMask = 1f - abs(unit)
        sin(unit * PI.toFloat() * 3f) * innerMask * innerMask
    }

    val light = FloatArray(129) { index ->
        abs(displacement[index])
    }

}
