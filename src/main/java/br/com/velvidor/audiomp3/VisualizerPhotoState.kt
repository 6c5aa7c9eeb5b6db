/*
 * Holds the loaded photo, a busy flag and an error message.
 */
package br.com.velvidor.audiomp3

import androidx.compose.ui.graphics.ImageBitmap

data class VisualizerPhotoState(
    val bitmap: ImageBitmap? = null,
    val busy: Boolean = false,
    val error: String? = null,
)
