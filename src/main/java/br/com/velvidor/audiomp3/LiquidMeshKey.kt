/*
 * Cache key for LiquidMesh: surface size, density and palette.
 */
package br.com.velvidor.audiomp3

import androidx.compose.ui.graphics.Color

internal data class LiquidMeshKey(
    val width: Float,
    val height: Float,
    val density: Float,
    val palette: List<Color>,
)
