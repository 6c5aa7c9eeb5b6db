/*
 * Restores access to a file picked again by the user: it keeps read permission on the new URI,
 * hands that URI to playback in place of the original entry, and reports the outcome in a
 * snackbar.
 */
package br.com.velvidor.audiomp3

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal class RecoverFileTask(
    private val context: Context,
    private val uri: Uri,
    private val playback: PlaybackViewModel,
    private val original: String,
    private val feedback: SnackbarHostState,
    private val recovering: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        try {
            try {
                context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                playback.recoverFile(original, uri)
                feedback.showSnackbar("Arquivo recuperado. Favoritos e playlists preservados.")
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                feedback.showSnackbar(friendlyError(error).ifBlank { context.getString(R.string.msg_recovery_failed_if_empty) })
                return
            }
        } finally {
            // Runs after success, failure or cancellation, so the recovering flag is always
            // cleared.
            recovering.value = false
        }
    }
}
