package br.com.velvidor.audiomp3

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Adds an audio file picked on the device to the library and, when playlistId is given, to that
 * playlist. Returns the message the library screen shows.
 */
internal suspend fun PlaybackViewModel.importAudio(context: Context, uri: Uri, playlistId: String?): String =
    withContext(Dispatchers.IO) {
        val app = context.applicationContext as AudioApplication
        try {
            // Keeps read access to the picked file after the app restarts.
            context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val displayName = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                ?: uri.lastPathSegment.orEmpty()
            val title = displayName.substringBeforeLast('.').ifBlank { "Áudio importado" }
            app.library.add(
                DownloadItem(video = Video(uri.toString(), title, "Arquivo do aparelho", 0.0, null), options = MediaOptions(MediaFormat.MP3)),
                uri,
                displayName,
            )
            playlistId?.let { music.addToPlaylist(it, listOf(uri.toString())) }
            if (playlistId == null) "$title importado." else "$title importado para a playlist."
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            friendlyError(error)
        }
    }
