package br.com.velvidor.audiomp3

import android.content.Context
import android.net.Uri
import android.os.StatFs
import android.os.SystemClock
import android.util.Log
import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import java.io.File
import java.io.IOException
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import org.json.JSONTokener

class MediaEngine(internal val context: Context) {
    private val searches = MediaSearchCache(SystemClock::elapsedRealtime)
    internal val diskCache = MediaDiskCache(File(context.cacheDir, "yt-dlp"))
    private val initializedMarker = File(context.noBackupFilesDir, "download-engine-updated")
    private val updater = MediaEngineUpdate(context)
    private val startup = MediaEngineStartup(
        initialize = {
            runInterruptible(Dispatchers.IO) {
                diskCache.trim()
                YoutubeDL.init(context)
                FFmpeg.init(context)
            }
        },
        needsInitialUpdate = { !initializedMarker.isFile },
        update = {
            val status = updater.update()
            initializedMarker.writeText("complete")
            searches.clear()
            if (status == YoutubeDL.UpdateStatus.DONE) {
                "Motor atualizado com sucesso."
            } else {
                "O motor já está atualizado."
            }
        },
        onInitialUpdateFailure = { error ->
            Log.w("MediaEngine", "Atualização inicial pendente para a próxima abertura", error)
        }
    )

    suspend fun prepare() = withContext(Dispatchers.IO) { startup.prepare() }

    suspend fun update(): String = withContext(Dispatchers.IO) { startup.update() }

    fun cancel(id: String) {
        YoutubeDL.destroyProcessById(id)
    }

    private fun request(url: String?): YoutubeDLRequest =
        YoutubeDLRequest(listOfNotNull(url)).apply {
            addOption("--ignore-config")
            addOption("--cache-dir", File(context.cacheDir, "yt-dlp").absolutePath)
            addOption("--no-color")
            addOption("--socket-timeout", 20)
            addOption("--retries", 2)
            addOption("--fragment-retries", 3)
            addOption("--abort-on-unavailable-fragments")
            addOption("--retry-sleep", "http:exp=2:30")
            addOption("--retry-sleep", "fragment:exp=2:30")
        }

    suspend fun search(input: String, processId: String, playlistStart: Int = 1): SearchResult =
        withTimeoutOrNull(60_000) { searchOnline(input, processId, playlistStart) }
            ?: throw IOException("A consulta demorou para responder. Confira a conexão e tente novamente.")

    private suspend fun searchOnline(input: String, processId: String, playlistStart: Int): SearchResult {
        require(playlistStart > 0)
        currentCoroutineContext().ensureActive()
        val link = MediaLinks.parse(input)
        searches.get(link.url, playlistStart)?.let { return it }
        requireInternet(context)
        prepare()
        val request = request(link.url).apply {
            addOption("--dump-single-json")
            addOption("--skip-download")
            addOption("--no-check-formats")
            if (link.playlist) {
                addOption("--yes-playlist")
                addOption("--flat-playlist")
                addOption("--playlist-start", playlistStart)
                addOption("--playlist-end", playlistStart + SEARCH_PAGE_SIZE - 1)
            } else addOption("--no-playlist")
        }
        val response = try {
            runInterruptible(Dispatchers.IO) {
                usingDiskCache { YoutubeDL.execute(request, processId, null) }
            }
        } catch (error: Exception) {
            currentCoroutineContext().ensureActive()
            val singleUrl = link.singleUrl
            if (!link.mix || singleUrl == null ||
                !error.message.orEmpty().contains("unviewable", ignoreCase = true)
            ) throw error
            return searchOnline(singleUrl, processId, 1).copy(
                notice = "O YouTube não disponibilizou o Mix. Você pode baixar o vídeo do link."
            )
        }
        val (result, downloadInfo) = withContext(Dispatchers.Default) {
            SearchPageParser(response, link, playlistStart)()
        }
        currentCoroutineContext().ensureActive()
        searches.put(link.url, playlistStart, result, downloadInfo)
        return result
    }

    suspend fun download(
        item: DownloadItem,
        directory: File,
        maximumHeight: Int? = null,
        progress: (progress: Float, status: String, rawOutput: Boolean) -> Unit
    ): File = withContext(Dispatchers.IO) {
        val started = SystemClock.elapsedRealtime()
        prepare()
        if (!directory.mkdirs() && !directory.isDirectory) {
            throw IllegalStateException("Não foi possível criar a pasta temporária.")
        }
        TransferFiles.ready(directory)?.let { return@withContext it }
        TransferFiles.requireSpace(directory)
        val response = item.localSourceUri?.let { localSourceUri ->
            require(item.options.format == MediaFormat.MP3) { "A extração de áudio usa o formato MP3." }
            val uri = Uri.parse(localSourceUri)
            require(uri.scheme == "content") { "Selecione novamente o vídeo do aparelho." }
            progress(-1f, "Lendo o vídeo do aparelho…", true)
            val source = File(directory, "source-video")
            val sourceSize = withContext(Dispatchers.IO) { SourceSizeQuery(this@MediaEngine, uri)() }
            TransferFiles.requireSpace(directory, sourceSize)
            withContext(Dispatchers.IO) { CopyUriToFile(this@MediaEngine, uri, source)() }
            audioOutput(directory, item).delete()
            return@withContext NativeMedia(context).extractAudio(
                source = source,
                output = audioOutput(directory, item),
                bitrate = item.options.bitrate,
            ) { fraction -> progress(fraction, "Extraindo áudio para MP3…", true) }.also { source.delete() }
        } ?: run {
            // Taken once: a retry after stale formats must fetch fresh info instead.
            val info = searches.takeDownloadInfo(item.video.id)
            retryDownload(DownloadResponseCall(this@MediaEngine, item, directory, info, maximumHeight, progress, started)::invoke)
        }
        currentCoroutineContext().ensureActive()
        val generatedFile = response.out.lineSequence()
            .lastOrNull { it.startsWith("AUDIO_FILE:") }
            ?.substringAfter("AUDIO_FILE:")
            ?.let { runCatching { JSONTokener(it).nextValue() as? String }.getOrNull() }
            ?.let(::File)
            ?.takeIf { it.isFile && it.length() > 0L }
        val generated = generatedFile
            ?: directory.listFiles().orEmpty().firstOrNull { file ->
                file.isFile && !file.name.startsWith("compatible-") && file.length() > 0L && when (item.options.format) {
                    MediaFormat.MP3 -> file.extension.lowercase(Locale.ROOT) in
                        setOf("mp3", "m4a", "webm", "mp4", "mkv", "ogg", "opus", "wav", "aac", "flac")
                    else -> file.extension.equals(item.options.format.extension, true)
                }
            } ?: error("O download terminou sem gerar um arquivo de mídia.")
        if (item.options.format == MediaFormat.MP3) {
            audioOutput(directory, item).delete()
            return@withContext NativeMedia(context).extractAudio(
                source = generated,
                output = audioOutput(directory, item),
                bitrate = item.options.bitrate,
                tags = mapOf(
                    "title" to item.video.title,
                    "artist" to item.video.channel,
                    "comment" to item.video.url
                )
            ) { fraction -> progress(fraction, "Convertendo áudio para MP3…", true) }
        }
        if (item.options.format != MediaFormat.MP4) return@withContext generated
        NativeMedia(context).ensureCompatibleMp4(
            generated,
            onProgress = { fraction ->
                progress(fraction, "Convertendo para MP4 compatível com o aparelho…", true)
            }
        ) { progress(-1f, "Preparando a conversão para MP4…", true) }
    }

    private inline fun <T> usingDiskCache(block: () -> T): T {
        diskCache.begin()
        try {
            return block()
        } finally {
            diskCache.end()
        }
    }

    private suspend fun <T> retryDownload(operation: suspend (Int) -> T): T {
        val delays = longArrayOf(2_000L, 5_000L)
        var attempt = 0
        while (true) {
            currentCoroutineContext().ensureActive()
            try {
                return operation(attempt)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                currentCoroutineContext().ensureActive()
                if (attempt == 0 && error.isFreshDownloadInfoError()) {
                    attempt = 1
                    continue
                }
                if (attempt >= delays.size || !error.isTransientDownloadError()) throw error
                delay(delays[attempt])
                attempt++
            }
        }
    }

    private fun Exception.isFreshDownloadInfoError(): Boolean {
        val text = message.orEmpty().lowercase(Locale.ROOT)
        return listOf(
            "http error 403",
            "http error 404",
            "http error 410",
            "requested format is not available",
            "no video formats found",
            "fragment not found",
            "url has expired"
        ).any(text::contains)
    }

    private fun Exception.isTransientDownloadError(): Boolean {
        if (this is InternetUnavailableException || this is SecurityException ||
            this is IllegalArgumentException
        ) return false
        val text = message.orEmpty().lowercase(Locale.ROOT)
        val permanentErrors = listOf(
            "no space left",
            "enospc",
            "permission denied",
            "access is denied",
            "read-only file system",
            "private video",
            "video unavailable",
            "video has been removed",
            "video is not available",
            "not available in your country",
            "sign in",
            "login required",
            "confirm you're not a bot",
            "confirm you’re not a bot",
            "members-only",
            "premium-only",
            "unsupported url",
            "no suitable extractor",
            "drm",
            "requested format is not available",
            "postprocessing:",
            "conversion failed"
        )
        if (permanentErrors.any(text::contains)) return false
        if (Regex("http(?: error)?[ :]+(?:408|429|5\\d{2})\\b").containsMatchIn(text)) return true
        if (Regex("http(?: error)?[ :]+4\\d{2}\\b").containsMatchIn(text)) return false
        return listOf(
            "timed out",
            "timeout",
            "connection reset",
            "connection refused",
            "connection aborted",
            "connection closed",
            "remote end closed",
            "temporary failure",
            "name resolution",
            "unable to resolve",
            "network is unreachable",
            "network is down",
            "incomplete read",
            "incompleteread",
            "unable to download",
            "unable to extract",
            "no video formats found"
        ).any(text::contains)
    }

    private fun audioOutput(destination: File, item: DownloadItem): File {
        val output = File(destination, "audio")
        if (!output.mkdirs() && !output.isDirectory) {
            throw IllegalStateException("Não foi possível criar a pasta de conversão.")
        }
        return File(
            output,
            "${safeFolderName(item.video.title)} " +
                "[${safeFolderName(item.video.id).take(40)}] - ${item.options.bitrate}kbps.mp3"
        )
    }

    internal fun downloadRequest(
        item: DownloadItem,
        destination: File,
        maximumHeight: Int?,
        infoFile: File?,
        checkFormats: Boolean
    ) = request(if (infoFile == null) item.video.url else null).apply {
        if (infoFile != null) addOption("--load-info-json", infoFile.absolutePath)
        item.video.playlistIndex?.let { index ->
            addOption("--yes-playlist")
            addOption("--playlist-items", index.toString())
        } ?: addOption("--no-playlist")
        addOption(if (checkFormats) "--check-formats" else "--no-check-formats")
        addOption("--concurrent-fragments", 3)
        addOption("--newline")
        addOption("--no-quiet")
        addOption("--progress")
        addOption("--no-mtime")
        addOption("--no-simulate")
        addOption("--no-overwrites")
        val available = StatFs(destination.absolutePath).availableBytes
        // Keeps 64 MiB free on the device.
        addOption("--max-filesize", (available - 67_108_864L).toString())
        addOption("--match-filters", "!is_live & live_status !=? 'is_upcoming'")
        addOption("--trim-filenames", 180)
        addOption("-P", destination.absolutePath)
        addOption("-o", "%(title).140B [%(id)s] - ${item.options.tag}.%(ext)s")
        addOption("--print", "after_move:AUDIO_FILE:%(filepath)j")
        if (item.options.format == MediaFormat.MP3) {
            addOption("-f", "bestaudio/best")
            addOption("--format-sort-force")
            addOption("-S", "lang,channels,abr,asr,acodec,+size,+res,+vbr")
            return@apply
        }
        addOption("--embed-metadata")
        addOption("-f", videoSelector(item.options, maximumHeight))
        addOption("--format-sort-force")
        val formatSorter = item.options.height?.let { "res:$it,fps" } ?: "res,fps"
        addOption(
            "-S",
            if (item.options.format == MediaFormat.MP4) "vcodec:h264,acodec:aac,$formatSorter"
            else formatSorter
        )
        addOption("--merge-output-format", item.options.format.extension)
        addOption("--remux-video", item.options.format.extension)
        if (item.options.format == MediaFormat.MP4) {
            addOption("--postprocessor-args", "Merger+ffmpeg_o:-movflags +faststart")
        }
    }

    companion object {
        const val SEARCH_PAGE_SIZE = 22

        fun videoSelector(options: MediaOptions, maximumHeight: Int? = null): String {
            val limit = if (options.economical) {
                minOf(options.height ?: 720, maximumHeight ?: Int.MAX_VALUE)
            } else {
                maximumHeight
            }
            val height = limit?.let { "[height<=$it]" }.orEmpty()
            val frameRate = if (options.economical) "[fps<=30]" else ""
            val quality = "$height$frameRate"
            return if (options.format == MediaFormat.MP4) {
                "bv$quality[vcodec^=avc1]+ba[acodec^=mp4a]/" +
                    "b$quality[vcodec^=avc1][acodec^=mp4a]/" +
                    "bv$quality+ba/b$quality"
            } else {
                "bv$quality+ba/b$quality"
            }
        }

        fun parseResult(data: JSONObject, link: MediaLink): SearchResult {
            if (data.optJSONArray("entries") == null) {
                val single = parseVideo(data, link, isEntry = false)
                    ?: throw IllegalArgumentException("Não foi possível identificar a mídia.")
                if (!single.available) {
                    throw IllegalArgumentException(single.reason ?: "Vídeo indisponível.")
                }
                return SearchResult(single.title, listOf(single), false)
            }
            val videos = collectVideos(link, data).distinctBy(Video::id)
            if (videos.isEmpty()) {
                throw IllegalArgumentException(
                    "Esta playlist está vazia, privada ou sem vídeos disponíveis."
                )
            }
            val title = data.optString("title", "Playlist")
            return SearchResult(
                title,
                videos,
                true,
                link.singleUrl,
                if (link.mix) "Mix automático: até $SEARCH_PAGE_SIZE recomendações disponíveis." else null
            )
        }

        internal fun parseSearchPage(data: JSONObject, link: MediaLink, start: Int): SearchResult {
            val parsed = parseResult(data, link)
            val entries = data.optJSONArray("entries")?.length() ?: parsed.videos.size
            val next = start + SEARCH_PAGE_SIZE
            val remoteCount = data.optInt("playlist_count", -1)
            val hasNextPage = parsed.playlist && !link.mix &&
                entries >= SEARCH_PAGE_SIZE && (remoteCount < 0 || next <= remoteCount)
            return parsed.copy(sourceUrl = link.url, nextPage = next.takeIf { hasNextPage })
        }

        private fun collectVideos(link: MediaLink, data: JSONObject): List<Video> {
            val entries = data.optJSONArray("entries")
                ?: return listOfNotNull(parseVideo(data, link, isEntry = true))
            val parsed = mutableListOf<Video>()
            for (index in 0 until entries.length()) {
                val entry = entries.optJSONObject(index) ?: continue
                parsed += if (entry.has("entries")) {
                    collectVideos(link, entry)
                } else {
                    parseVideo(entry, link, true, index + 1)?.let(::listOf).orEmpty()
                }
            }
            return parsed
        }

        private fun validUrl(value: String?): String? {
            value ?: return null
            val valid = runCatching {
                val uri = URI(value)
                (uri.scheme == "http" || uri.scheme == "https") &&
                    !uri.host.isNullOrBlank() && uri.userInfo == null
            }.getOrDefault(false)
            return value.takeIf { valid }
        }

        private fun parseVideo(
            data: JSONObject,
            link: MediaLink,
            isEntry: Boolean,
            entryPosition: Int? = null
        ): Video? {
            val id = data.nullableString("id")
            val extractor = data.nullableString("extractor_key") ?: data.nullableString("ie_key")
                ?: data.nullableString("extractor")
            val webUrl = validUrl(data.nullableString("webpage_url"))
                ?: validUrl(data.nullableString("original_url"))
            val url = if (data.optString("_type") in setOf("url", "url_transparent")) {
                validUrl(data.nullableString("url")) ?: webUrl
            } else webUrl ?: validUrl(data.nullableString("url"))
            val isYoutube = when {
                extractor?.startsWith("youtube", ignoreCase = true) == true ->
                    true
                url != null && runCatching { YouTubeLinks.parse(url) }.isSuccess -> true
                else -> extractor == null && url == null && link.youtube
            }
            val displayUrl = when {
                isYoutube -> {
                    if (id?.matches(Regex("^[A-Za-z0-9_-]{11}$")) != true) return null
                    "https://www.youtube.com/watch?v=$id"
                }
                url != null -> url
                isEntry -> return null
                else -> link.url
            }
            val source = when {
                isYoutube -> "YouTube"
                else -> extractor?.takeUnless { it.equals("generic", true) }
                    ?.substringBefore(':')
                    ?: URI(displayUrl).host.removePrefix("www.")
            }
            val selectionId = if (isYoutube) id!! else {
                val identifier = id ?: "media"
                val digest = MessageDigest.getInstance("SHA-256")
                    .digest(displayUrl.toByteArray())
                    .take(8)
                    .joinToString("") { "%02x".format(it.toInt() and 0xff) }
                "$source:$identifier:$digest"
            }
            val title = data.nullableString("title") ?: id ?: source
            val live = data.optBoolean("is_live") ||
                data.optString("live_status") in setOf("is_live", "is_upcoming")
            val restricted = data.optString("availability") in
                setOf("private", "needs_auth", "premium_only", "subscriber_only")
            val unavailable = restricted || title in setOf(
                "[Private video]",
                "[Deleted video]",
                "Private video",
                "Deleted video",
                "Vídeo indisponível"
            )
            val formats = data.optJSONArray("formats")
            val drm = data.optBoolean("has_drm") || (
                formats != null && formats.length() > 0 && (0 until formats.length())
                    .all { formats.optJSONObject(it)?.optBoolean("has_drm") == true }
                )
            val heights = formats?.let { array ->
                (0 until array.length())
                    .mapNotNull { index ->
                        val format = array.optJSONObject(index) ?: return@mapNotNull null
                        if (format.optString("vcodec") !in setOf("none", "images", "") &&
                            !format.optBoolean("has_drm")
                        ) {
                            var height = format.optInt("height")
                            val width = format.optInt("width")
                            if (width > 0) height = minOf(height, width)
                            height.takeIf { it > 0 }
                        } else null
                    }
                    .distinct()
                    .sortedDescending()
            }.orEmpty()
            val available = !live && !unavailable && !drm
            return Video(
                id = selectionId,
                title = title,
                channel = data.nullableString("channel") ?: data.nullableString("uploader")
                    ?: source,
                duration = data.optDouble("duration", 0.0).takeIf(Double::isFinite) ?: 0.0,
                thumbnail = data.nullableString("thumbnail")
                    ?: "https://i.ytimg.com/vi/$id/mqdefault.jpg".takeIf { isYoutube },
                available = available,
                reason = when {
                    live -> "Ao vivo ou ainda não iniciado"
                    available -> null
                    unavailable || drm -> "Vídeo indisponível"
                    else -> null
                },
                resolutions = heights,
                sourceUrl = displayUrl.takeIf { !isYoutube },
                source = source,
                playlistIndex = (displayUrl.takeIf { !isYoutube })
                    ?.takeIf { isEntry && it == link.url }
                    ?.let { data.optInt("playlist_index").takeIf { value -> value > 0 } ?: entryPosition }
            )
        }
    }
}
