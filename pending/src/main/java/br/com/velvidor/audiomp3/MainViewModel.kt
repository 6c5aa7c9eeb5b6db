package br.com.velvidor.audiomp3

import android.net.Uri
import android.provider.OpenableColumns
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class MainViewModel internal constructor(private val app: DownloaderApplication) {

    private suspend fun runEnqueueLocalVideo(
        uri: Uri,
        bitrateKbps: Int,
        localTitle: String?,
        snapshot: MainState
    ) {
        try {
            require(uri.scheme == "content") { "Selecione um vídeo do aparelho." }
            require(bitrateKbps in listOf(128, 192, 256, 320)) { "Qualidade de áudio inválida." }
            // Qualidades acima de 192 kbps exigem acesso VIP.
            if (bitrateKbps > 192) {
                app.access.check()
                require(access.value.vipFeaturesAvailable) { access.value.vipRequiredMessage }
            }
            // A null cursor, an empty result or a null name all fall back to the default name.
            val displayName = withContext(Dispatchers.IO) {
                app.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            } ?: "Vídeo do aparelho"
            // ID estável derivado da URI, para que o mesmo arquivo não entre na fila duas vezes.
            val id = "local-${UUID.nameUUIDFromBytes(uri.toString().toByteArray()).toString()}"
            // An explicit title wins. Otherwise the extension is stripped: "clip.mp4" becomes
            // "clip", and a name with no dot stays whole. ".mp4" leaves a blank, so the default
            // title is used.
            val cleanTitle = localTitle
                ?: displayName.substringBeforeLast('.').ifBlank { "Vídeo do aparelho" }
            val video = Video(
                id = id,
                title = cleanTitle,
                author = "Arquivo do aparelho",
                durationSeconds = 0.0,
                thumbnailUrl = null,
                canonicalUrl = uri.toString(),
                platform = "Arquivo do aparelho",
            )
            val added = app.repository.enqueue(
                videos = listOf(video),
                options = snapshot.options.copy(mediaFormat = MediaFormat.MP3, audioQualityKbps = bitrateKbps, null),
                treeUri = snapshot.treeUri,
                overlayUri = null,
                uri.toString(),
            )
            // Zero added means the URI was already queued, so downloads are not restarted.
            if (added > 0) startDownloads()
            mutableState.update {
                it.copy(
                    message = if (added > 0) null else "O vídeo já está na fila.",
                    messageIsError = false,
                    queueUpdated = true,
                    selectedTab = AppTab.QUEUE,
                )
            }
        } catch (error: CancellationException) {
            // Rethrown so that cancellation stops the coroutine instead of being shown to the user
            // as an error message.
            throw error
        } catch (error: Exception) {
            message(error.friendlyError(), true)
        } finally {
            // Runs on success, error and cancellation alike.
            mutableState.update {
                it.copy(
                    isEnqueueing = false,
                )
            }
        }
    }

    private data class VipFlow(private val upstream: Flow<AccessState>) : Flow<Boolean> {
        override suspend fun collect(collector: FlowCollector<Boolean>) {
            upstream.collect { state -> collector.emit(state.vipFeaturesAvailable) }
        }
    }

    private inner class AccessStateCollector : FlowCollector<AccessState> {
        override suspend fun emit(value: AccessState) {
            // A state that is not ready cancels nothing.
            if (value.ready && !value.allowed) {
                cancelSearch(); cancelResolution()
            }
        }
    }

    private inner class VipCollector : FlowCollector<Boolean> {
        override suspend fun emit(value: Boolean) {
            val options = availableWithVip(app.repository.options(), value)
            // Without VIP, a selection of two or more is cut to its first item. With VIP, or with
            // zero or one item, the selection is kept.
            mutableState.update {
                it.copy(
                    options = options,
                    selected = if (value || it.selected.size <= 1) it.selected else it.selected.take(1).toSet(),
                )
            }
        }
    }
}
