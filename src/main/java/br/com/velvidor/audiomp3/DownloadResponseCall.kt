/*
 * Runs one download attempt: it waits for connectivity, builds a request through the engine and
 * executes it with YoutubeDL, turning each output line into a progress callback of (percent,
 * message, finishing). Disk-cache begin and end bracket the execution, and any temporary info file
 * is deleted afterwards.
 */
package br.com.velvidor.audiomp3

import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLResponse
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Aguarda a conexão e executa o download com o yt-dlp, repassando o progresso de cada linha. */
internal class DownloadResponseCall(
    private val engine: MediaEngine,
    private val item: DownloadItem,
    private val directory: File,
    private val sourceInfo: String?,
    private val maximumHeight: Int?,
    private val progress: (Float, String, Boolean) -> Unit,
    private val started: Long,
) {
    suspend operator fun invoke(attempt: Int): YoutubeDLResponse {
        DownloadConnectivity(engine.context).await { progress(-1f, "Aguardando conexão…", false) }
        progress(-1f, "Preparando o download…", false)
        return runInterruptible(Dispatchers.IO) {
        // Só a primeira tentativa reaproveita as informações já obtidas na busca.
        val infoFile = if (attempt == 0) sourceInfo?.let { File(directory, ".source-info.json") } else null
        try {
            // Only the first attempt writes the search JSON to a file, and later attempts pass a
            // null file with true as the last argument.
            infoFile?.let { file -> sourceInfo?.let { file.writeText(it) } }
            val request = engine.downloadRequest(
                item,
                directory,
                maximumHeight,
                infoFile,
                attempt > 0,
            )
            // Because end sits in a finally block, every begin gets its end even when execute
            // throws or is interrupted.
            engine.diskCache.begin()
            try {
                // Extraction, merge, remux and metadata lines switch progress to -1 with a fixed
                // message and finishing set to true. Other lines clamp the percent to 0..100
                // (104.2 becomes 100) and keep the last 300 characters.
                YoutubeDL.execute(request, item.id) { percent, _, line ->
                    val finishing =
                        line.startsWith("[ExtractAudio]") ||
                            line.startsWith("[Merger]") ||
                            line.startsWith("[VideoRemuxer]") ||
                            line.startsWith("[Metadata]")
                    progress(
                        if (finishing) -1f else percent.coerceIn(0f, 100f),
                        if (finishing) "Unindo e preparando o arquivo…" else line.takeLast(300),
                        finishing,
                    )
                }
            } finally {
                engine.diskCache.end()
            }
        } finally {
            infoFile?.delete()
        }
        }
    }
}
