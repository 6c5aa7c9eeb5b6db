/*
 * Checks a remote JSON manifest for a newer app build, downloads the announced APK with
 * DownloadManager, verifies it and builds an install intent. SharedPreferences hold the last
 * manifest, the tracked download id and a copy of the manifest taken at enqueue; a StateFlow of
 * AppUpdateState exposes release, progress and readiness. checkForUpdates refreshes the manifest,
 * download enqueues and starts observeDownload, whose polling ends in verify and a ready state,
 * and installerIntent verifies again before returning an intent. Any download or verification
 * failure drops the download and its keys, leaving only the release.
 */
package br.com.velvidor.audiomp3

import android.app.DownloadManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.time.ZonedDateTime
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Throws UpdateValidationException carrying the message when the condition is false.
 */
internal fun validateUpdate(condition: Boolean, message: String) {
    if (!condition) throw UpdateValidationException(message)
}

class AppUpdates(
    private val context: Context,
) {
    private val preferences = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serializes checkForUpdates and download; observeDownload and installerIntent run without it.
     */
    private val mutex = Mutex()
    private val manager = context.getSystemService(DownloadManager::class.java)!!

    /** The update address: one setting of the app; versao.json and every APK it announces live under it. */
    private val address: String
        get() = preferences.getString(KEY_ADDRESS, null) ?: DEFAULT_ADDRESS
    private val mutableState =
        MutableStateFlow(
            AppUpdateState(
                release = runCatching {
                    // A missing or unparsable stored manifest, or one whose link no longer fits
                    // the current address, leaves release null.
                    AppRelease.parse(preferences.getString(KEY_MANIFEST, "")!!, address)
                }.getOrNull()
                    // Only a release newer than the installed version code counts.
                    ?.takeIf { it.code > BuildConfig.VERSION_CODE },
            ),
        )

    val state: StateFlow<AppUpdateState> = mutableState.asStateFlow()
    private var monitor: Job? = null

    init {
        // With no newer release pending, any leftover download, its keys and the files in the
        // updates directory are removed. This includes the case where the stored release is not
        // newer than the installed version.
        if (mutableState.value.release == null) {
            preferences.getLong(KEY_DOWNLOAD, -1).takeIf { it != -1L }?.let { manager.remove(it) }
            preferences.edit().remove(KEY_DOWNLOAD).remove(KEY_DOWNLOAD_MANIFEST).apply()
            runCatching { directory.listFiles().orEmpty().forEach { it.delete() } }
        } else if (preferences.getLong(KEY_DOWNLOAD, -1) != -1L) {
            // With a release pending and an id stored, polling resumes, so a download that
            // finished while the app was closed still gets verified.
            observeDownload()
        }
        // KEEP leaves an existing hourly schedule in place, so constructing this class again does
        // not restart its period.
        val request =
            PeriodicWorkRequestBuilder<UpdateCheckWorker>(1, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "playx-update-check",
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    /**
     * A getter, not a stored field, so init can use it before this declaration; every access
     * recreates the directory if it is missing.
     */
    private val directory: File
        get() = File(requireNotNull(context.getExternalFilesDir(null)), "updates").apply { mkdirs() }

    /**
     * Named by version code, so download, verify and installerIntent all reach the same file from
     * the release alone.
     */
    private fun apk(release: AppRelease): File =
        File(directory, "playx-${release.code}.apk")

    /**
     * Runs a forced check in the background, bypassing the slot limit, while CHECK_ON_OPEN is set.
     */
    fun onOpen() {
        if (CHECK_ON_OPEN) {
            scope.launch {
                checkForUpdates(force = true)
            }
        }
    }

    /**
     * When no download is tracked, stores the fetched manifest and publishes its release if newer.
     * Unforced calls run at most once per slot per day and never from midnight to 8:00; every call
     * needs a validated network, and errors other than cancellation are swallowed.
     */
    suspend fun checkForUpdates(force: Boolean = false) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                val now = ZonedDateTime.now()
                // E.g. an unforced check at 14:30 gets slot 1 and the key becomes the local date
                // plus :1, so a second one that afternoon returns early.
                val slot = when (now.hour) {
                    in 8..11 -> 0
                    in 12..17 -> 1
                    in 18..23 -> 2
                    else -> -1
                }
                val today = "${now.toLocalDate()}:$slot"
                if (!force && (slot == -1 || preferences.getString(KEY_LAST_CHECK, null) == today)) return@withContext
                val network =
                    context.getSystemService(ConnectivityManager::class.java)!!.let {
                        it.getNetworkCapabilities(it.activeNetwork)
                    }
                if (network?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) != true) return@withContext
                // The slot is recorded before fetching, so an unforced check that then fails still
                // uses it up; a failed commit skips the check.
                if (!force && !preferences.edit().putString(KEY_LAST_CHECK, today).commit()) return@withContext
                var connection: HttpURLConnection? = null
                try {
                    // resolve keeps the address's last path segment only if the address ends with
                    // a slash; without it, versao.json would replace that segment. Redirects are
                    // refused, so a 3xx fails the HTTP_OK check.
                    connection = URI(address).resolve("versao.json").toURL().openConnection() as HttpURLConnection
                    connection.connectTimeout = 15_000
                    connection.readTimeout = 15_000
                    connection.instanceFollowRedirects = false
                    connection.useCaches = false
                    connection.setRequestProperty("Cache-Control", "no-cache")
                    require(connection.responseCode == HttpURLConnection.HTTP_OK)
                    val response =
                        connection.inputStream.use { input ->
                            ByteArrayOutputStream().also { output ->
                                val buffer = ByteArray(4_096)
                                // Each read is capped at 32,769 minus what is held, so at most
                                // 32,769 bytes are read and a body over the 32,768 limit fails the
                                // size check below.
                                while (output.size() <= 32_768) {
                                    val read = input.read(buffer, 0, minOf(buffer.size, 32_769 - output.size()))
                                    if (read < 0) break
                                    output.write(buffer, 0, read)
                                }
                            }.toByteArray()
                        }
                    require(response.size <= 32_768)
                    val raw = response.toString(Charsets.UTF_8)
                    val release = AppRelease.parse(raw, address)
                    // While a download is tracked, the fetched manifest is validated but dropped,
                    // so the stored manifest and state keep describing the release being
                    // downloaded.
                    if (preferences.getLong(KEY_DOWNLOAD, -1) == -1L) {
                        // Stored even when not newer; state then holds a null release, and the
                        // next construction clears leftover downloads and files.
                        preferences.edit().putString(KEY_MANIFEST, raw).apply()
                        mutableState.value =
                            AppUpdateState(release.takeIf { it.code > BuildConfig.VERSION_CODE })
                    }
                } catch (exception: CancellationException) {
                    throw exception
                } catch (_: Exception) {
                    // A failed check keeps the current state.
                } finally {
                    connection?.disconnect()
                }
            }
        }
    }

    /**
     * Enqueues the APK for the current release unless one is already downloading or ready; an
     * enqueue failure resets state so it can be retried.
     */
    fun download() {
        scope.launch {
            mutex.withLock {
                val release = state.value.release ?: return@launch
                if (state.value.downloading || state.value.ready) return@launch
                try {
                    // An earlier tracked download and any file at the target path are removed
                    // first.
                    preferences.getLong(KEY_DOWNLOAD, -1).takeIf { it != -1L }?.let { manager.remove(it) }
                    apk(release).delete()
                    val request =
                        DownloadManager.Request(
                            Uri.parse(release.url).buildUpon()
                                .appendQueryParameter("v", release.sha256)
                                .build(),
                        )
                            .addRequestHeader("Cache-Control", "no-cache")
                            .setTitle("Atualização do PlayX ${release.name}")
                            .setDescription("Baixando atualização do aplicativo")
                            .setMimeType("application/vnd.android.package-archive")
                            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
                            .setDestinationUri(Uri.fromFile(apk(release)))
                    val id = manager.enqueue(request)
                    preferences.edit()
                        .putLong(KEY_DOWNLOAD, id)
                        .putString(KEY_DOWNLOAD_MANIFEST, preferences.getString(KEY_MANIFEST, ""))
                        .commit()
                    mutableState.value = AppUpdateState(release, downloading = true)
                    observeDownload()
                } catch (_: Exception) {
                    mutableState.value = AppUpdateState(release)
                }
            }
        }
    }

    /**
     * Polls DownloadManager every 1.5 seconds for the stored id until the download succeeds and
     * passes verify. Returns at once if a poller is active or the manifest copy does not parse.
     */
    private fun observeDownload() {
        if (monitor?.isActive == true) return
        monitor = scope.launch {
            val release = runCatching { AppRelease.parse(preferences.getString(KEY_DOWNLOAD_MANIFEST, "")!!, address) }.getOrNull() ?: return@launch
            val id = preferences.getLong(KEY_DOWNLOAD, -1)
            while (isActive) {
                try {
                    // A missing row means the download was removed elsewhere; the throw leads to
                    // the cleanup below.
                    manager.query(DownloadManager.Query().setFilterById(id)).use { cursor ->
                        validateUpdate(
                            cursor.moveToFirst(),
                            "O download foi removido. Toque para baixar novamente.",
                        )
                        val status =
                            cursor.getInt(
                                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS),
                            )
                        // For failed downloads the reason column holds an ERROR_ constant or an
                        // HTTP status, hence 401, 403 and 404 beside the space error.
                        if (status == DownloadManager.STATUS_FAILED) {
                            val reason =
                                cursor.getInt(
                                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON),
                                )
                            throw UpdateValidationException(
                                when (reason) {
                                    DownloadManager.ERROR_INSUFFICIENT_SPACE ->
                                        "Espaço insuficiente no celular para baixar a atualização."
                                    401, 403 -> "O servidor não permitiu baixar a atualização."
                                    404 -> "O arquivo da atualização não foi encontrado no servidor."
                                    else -> "O download falhou (código $reason). Confira a conexão e tente novamente."
                                },
                            )
                        }
                        val downloaded =
                            cursor.getLong(
                                cursor.getColumnIndexOrThrow(
                                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
                                ),
                            )
                        validateUpdate(
                            downloaded <= release.bytes,
                            "O tamanho do APK publicado difere do informado. A publicação precisa ser corrigida.",
                        )
                        // E.g. 30,000,000 of 120,000,000 announced bytes gives 25; coerceIn bounds
                        // it to 0..100.
                        mutableState.value =
                            AppUpdateState(
                                release = release,
                                downloading = true,
                                progress = ((downloaded * 100) / release.bytes).toInt().coerceIn(0, 100),
                            )
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            verify(release)
                            mutableState.value = AppUpdateState(release, progress = 100, ready = true)
                            return@launch
                        }
                    }
                } catch (exception: CancellationException) {
                    throw exception
                } catch (_: Exception) {
                    // Any failure, from a thrown check, a failed status or the cursor, removes the
                    // download, the file and both keys, leaving only the release.
                    manager.remove(id)
                    apk(release).delete()
                    preferences.edit().remove(KEY_DOWNLOAD).remove(KEY_DOWNLOAD_MANIFEST).apply()
                    mutableState.value = AppUpdateState(release)
                    return@launch
                }
                delay(1_500)
            }
        }
    }

    /**
     * Checks in order: exact size, SHA-256, package name, version code equal to the manifest and
     * above the installed one, minimum SDK, and identical signer sets; each failed check throws. A
     * missing file fails first, since File.length returns 0 and parse requires at least 1 byte.
     */
    private fun verify(release: AppRelease) {
        val file = apk(release)
        validateUpdate(
            file.length() == release.bytes,
            "O tamanho do APK publicado difere do informado. A publicação precisa ser corrigida.",
        )
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val bytes = ByteArray(65_536)
            while (true) {
                val read = input.read(bytes)
                if (read < 0) break
                digest.update(bytes, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, 64 characters in all, matching the form
        // parse enforces.
        validateUpdate(
            digest.digest().joinToString("") { "%02x".format(it) } == release.sha256,
            "O arquivo recebido não corresponde à atualização anunciada. Tente novamente ou aguarde a correção da publicação.",
        )
        val packageManager = context.packageManager
        val archive =
            packageManager.getPackageArchiveInfo(
                file.absolutePath,
                PackageManager.GET_SIGNING_CERTIFICATES,
            ) ?: throw UpdateValidationException("O arquivo publicado não é um APK válido.")
        validateUpdate(archive.packageName == context.packageName, "O arquivo publicado não pertence ao PlayX.")
        validateUpdate(
            archive.longVersionCode == release.code,
            "O APK é da versão interna ${archive.longVersionCode}, mas o servidor anuncia ${release.code}. A publicação precisa ser corrigida.",
        )
        // The archive must be newer than the installed version code.
        validateUpdate(
            archive.longVersionCode > BuildConfig.VERSION_CODE,
            "Esta versão já está instalada ou é mais antiga.",
        )
        validateUpdate(
            archive.applicationInfo?.minSdkVersion?.let { it <= Build.VERSION.SDK_INT } == true,
            "Esta atualização exige uma versão mais recente do Android.",
        )
        val current =
            requireNotNull(
                packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES,
                ).signingInfo,
            )
        // Signers are compared as sets of encoded certificates, so order is ignored but an APK
        // signed by any other key fails.
        val archiveSigners =
            requireNotNull(archive.signingInfo).apkContentsSigners.map { it.toCharsString() }.toSet()
        val installedSigners = current.apkContentsSigners.map { it.toCharsString() }.toSet()
        validateUpdate(
            archiveSigners == installedSigners,
            "A assinatura desta atualização é diferente da versão instalada. Solicite o APK assinado pela mesma chave.",
        )
    }

    /**
     * Returns null unless the state is ready. After verifying the file again it returns either the
     * system screen for allowing installs from this app, when that is not yet allowed, or a view
     * intent with a read grant; after the screen, the caller must ask again.
     */
    suspend fun installerIntent(): Intent? =
        withContext(Dispatchers.IO) {
            val release = state.value.release ?: return@withContext null
            if (!state.value.ready) return@withContext null
            try {
                verify(release)
                if (!context.packageManager.canRequestPackageInstalls()) {
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${context.packageName}"),
                    )
                } else {
                    // getUriForFile throws unless a FileProvider with this authority covers the
                    // updates directory, which routes to the catch below.
                    val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", apk(release))
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .apply { clipData = ClipData.newRawUri("Atualização", uri) }
                }
            } catch (_: Exception) {
                // A failed re-check discards the download and file and resets to the bare release,
                // so downloading starts over.
                preferences.getLong(KEY_DOWNLOAD, -1).takeIf { id -> id != -1L }
                    ?.let { manager.remove(it) }
                apk(release).delete()
                preferences.edit().remove(KEY_DOWNLOAD).remove(KEY_DOWNLOAD_MANIFEST).apply()
                mutableState.value = AppUpdateState(release)
                null
            }
        }

    companion object {
        private const val KEY_MANIFEST = "manifest"
        private const val KEY_DOWNLOAD = "download"
        private const val KEY_DOWNLOAD_MANIFEST = "download_manifest"
        private const val KEY_LAST_CHECK = "slot"
        internal const val KEY_ADDRESS = "address"
        internal const val DEFAULT_ADDRESS = "https://updates.example/playx/update/"
        private const val CHECK_ON_OPEN = true
    }
}
