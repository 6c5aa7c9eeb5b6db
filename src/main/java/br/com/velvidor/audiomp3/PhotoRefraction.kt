package br.com.velvidor.audiomp3

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Builds the refraction off the main thread; null until it is ready.
@Composable
internal fun photoRefraction(photo: ImageBitmap): PhotoRippleRefraction? =
    produceState<PhotoRippleRefraction?>(null, photo) {
        // Keyed on photo: a new photo cancels any unfinished build and starts another on Default.
        value = withContext(Dispatchers.Default) { PhotoRippleRefraction(photo) }
    }.value
