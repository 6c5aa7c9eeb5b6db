/*
 * A foreground service that works through the shared download queue one item at a time. For each
 * item it downloads or converts the media, saves it through OutputStorage and adds it to the
 * library, reporting progress to the repository and to one ongoing notification. onStartCommand
 * enters the foreground, handles the two cancel actions and launches a single worker running
 * processQueue if none is active. processQueue runs each WAITING item in its own job, processItem,
 * so one item can be cancelled without ending the loop. currentId, currentTask, worker and the
 * wake lock are shared between these paths and are cleaned up in processQueue's finally, onTimeout
 * and onDestroy.
 */
package br.com.velvidor.audiomp3

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.os.PowerManager
import android.provider.DocumentsContract
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.TimeoutCancellationException
import java.io.File

class DownloadService : Service() {
    companion object {
        private const val CHANNEL = "downloads"
        private const val CANCEL = "cancel_download"
        private const val CANCEL_ALL = "cancel_all_downloads"
        private const val NOTIFICATION_ID = 101

        /**
         * Because this uses startForegroundService, the service must call startForeground soon
         * after it starts, so onStartCommand does that before anything else.
         */
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, DownloadService::class.java))
        }

        /**
         * The item is read before repository.cancel runs, so active reflects its state before
         * cancelling. Only an active transfer needs the service to stop the engine. A queued item
         * is just marked, and processQueue's WAITING filter then skips it.
         */
        fun cancel(context: Context, id: String) {
            val application = context.applicationContext as AudioApplication
            val item = application.repository.find(id) ?: return
            application.repository.cancel(id)
            if (item.active) {
                context.startService(
                    Intent(context, DownloadService::class.java)
                        .setAction(CANCEL)
                        .putExtra("id", id)
                )
            }
        }

        fun cancelAll(context: Context) {
            val application = context.applicationContext as AudioApplication
            // This is checked before cancelAll, because after that call nothing would look active.
            val hadActive = application.repository.items.value.any { it.active }
            application.repository.cancelAll()
            if (hadActive) {
                context.startService(Intent(context, DownloadService::class.java).setAction(CANCEL_ALL))
            }
        }
    }

    /**
     * SupervisorJob keeps a failing item job from cancelling the worker or the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var worker: Job? = null
    /**
     * This job belongs to the item now being processed. It is a sibling of worker in scope, not a
     * child of it, so cancelling worker alone does not stop it.
     */
    private var currentTask: Job? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private val app get() = application as AudioApplication
    private val repository get() = app.repository
    private var currentId: String? = null
    /**
     * Holds the time of the last progress notification and limits updates to about one per second.
     */
    private var lastNotification = 0L

    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Downloads de áudio e vídeo", NotificationManager.IMPORTANCE_LOW)
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This runs on every start command, including cancel intents, and it replaces the same
        // notification id that showNotification later updates.
        startForeground(NOTIFICATION_ID, notification("Preparando a fila", null))
        // This repeats the repository cancel and also stops the engine and the current item job.
        // If no worker is running, nothing else will stop the service, so it stops here. A running
        // worker stops the service in its own finally.
        if (intent?.action == CANCEL_ALL) {
            repository.cancelAll()
            currentId?.let(app.engine::cancel)
            currentTask?.cancel()
            if (worker?.isActive != true) {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
            return START_NOT_STICKY
        }
        // Unlike CANCEL_ALL, this falls through, so the queue goes on with the next waiting item
        // after the cancelled one.
        if (intent?.action == CANCEL) {
            intent.getStringExtra("id")?.let { id ->
                repository.cancel(id)
                app.engine.cancel(id)
                if (currentId == id) currentTask?.cancel()
            }
        }
        // A plain start while the worker runs only refreshes the foreground notification, so there
        // is never more than one processQueue loop launched from here.
        if (worker?.isActive != true) {
            worker = scope.launch { processQueue() }
        }
        return START_NOT_STICKY
    }

    private suspend fun processQueue() {
        // This is paired with setProcessing(false) in the innermost finally, so the flag is
        // cleared whatever way the loop ends.
        repository.setProcessing(true)
        try {
            app.engine.prepare()
            repository.setEngineStatus(true, "Pronto para começar")
            // The partial wake lock keeps the CPU running with a timeout of 6 × 60 × 60 × 1000 =
            // 21,600,000 ms, so it lapses even if it is never released.
            wakeLock = (getSystemService(POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AudioMP3:Downloads")
                .also { it.acquire(6 * 60 * 60 * 1000L) }

            val processedInCurrentAttempt = mutableSetOf<String>()
            while (true) {
                // The repository is read again on every pass, so items added or cancelled during
                // the run are seen. The first WAITING item in list order wins.
                val next = repository.items.value.firstOrNull {
                    it.state == DownloadState.WAITING && it.id !in processedInCurrentAttempt
                } ?: break
                currentId = next.id
                currentTask = scope.launch { processItem(next) }
                // join returns normally even when the item job was cancelled or failed, so a
                // single item never ends the loop.
                currentTask?.join()
                // An item can return still WAITING, for example when the access check in
                // processItem fails. Remembering it stops the loop from picking the same item again forever.
                if (repository.find(next.id)?.state == DownloadState.WAITING) processedInCurrentAttempt += next.id
                currentId = null
                currentTask = null
            }
        } catch (cause: CancellationException) {
            // Cancellation is rethrown, so stopping the worker is not turned into failing every
            // queued item.
            throw cause
        } catch (cause: Exception) {
            // An exception outside an item job, such as from engine.prepare, marks every waiting
            // or active item FAILED with a readable message.
            repository.items.value
                .filter { it.state == DownloadState.WAITING || it.active }
                .forEach { item ->
                    repository.update(item.id) {
                        it.copy(
                            state = DownloadState.FAILED,
                            detail = friendlyError(cause)
                        )
                    }
                }
        } finally {
            try {
                if (wakeLock?.isHeld == true) wakeLock?.release()
                wakeLock = null
                // The service stops itself once the queue has no more unprocessed WAITING items.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            } finally {
                // O estado visual precisa ser liberado mesmo quando uma limpeza do Android lançar.
                repository.setProcessing(false)
            }
        }
    }

    private suspend fun processItem(item: DownloadItem) {
        // The selected item may have been cancelled between selection and launch, so its current
        // state is checked.
        if (repository.find(item.id)?.state != DownloadState.WAITING) return
        var success = false
        var finalSave: Uri? = null
        // This is the per-item working folder. It is deleted only on success or cancellation, so a
        // failed or timed-out item keeps its partial data for a retry.
        val destination = File(filesDir, "transfers/${item.id}")
        // Only remote items need a connection. Local sources skip this check.
        if (item.localSourceUri == null) {
            try {
                requireInternet(app)
            } catch (cause: InternetUnavailableException) {
                repository.update(item.id) {
                    if (it.state == DownloadState.WAITING) it.copy(
                        state = DownloadState.FAILED,
                        detail = friendlyError(cause)
                    ) else it
                }
                return
            }
        }
        val allowed = if (item.localSourceUri != null && !item.requiresVip) true
        else app.access.check()
        // A refused remote item returns while still WAITING, and the loop then records it as
        // processed.
        if (!allowed && item.localSourceUri == null) return
        // The access check can suspend, so the state is checked again before any work starts.
        if (repository.find(item.id)?.state != DownloadState.WAITING) return
        val vipAvailable = app.access.state.value.vipFeaturesAvailable
        if (item.requiresVip && !vipAvailable) {
            repository.update(item.id) {
                if (it.state == DownloadState.WAITING) it.copy(
                    state = DownloadState.FAILED,
                    detail = app.access.state.value.vipRequiredMessage
                ) else it
            }
            return
        }

        // For example, without VIP a non-MP3 format goes into destination/free-720p with 720
        // passed to the engine. With VIP, or for MP3, it uses destination and null.
        val limited = !vipAvailable && item.options.format != MediaFormat.MP3
        val downloadRoot = if (limited) File(destination, "free-720p") else destination
        // A percent of -1 shows "preparando…" and an indeterminate bar in the notification.
        repository.update(item.id) {
            it.copy(
                state = if (item.localSourceUri != null) DownloadState.CONVERTING
                else DownloadState.DOWNLOADING,
                percent = -1f,
                detail = if (item.localSourceUri != null) "Lendo o vídeo do aparelho…"
                else "Preparando ${item.options.format.name}"
            )
        }
        showNotification(item)
        val storage = OutputStorage(this)
        try {
            // The whole pipeline gets 120 × 60,000 = 7,200,000 ms, or two hours.
            withTimeout(120 * 60_000L) {
                // Once the item is CANCELLED, progress callbacks are ignored, so late engine
                // reports cannot overwrite that state.
                val source = app.engine.download(item, downloadRoot, if (limited) 720 else null) { value, label, postProcessing ->
                    if (repository.find(item.id)?.state == DownloadState.CANCELLED) return@download
                    repository.update(item.id, true) {
                        if (it.state == DownloadState.CANCELLED) it else it.copy(
                            percent = value,
                            state = when {
                                label == "Aguardando conexão…" -> DownloadState.WAITING_NETWORK
                                postProcessing -> DownloadState.CONVERTING
                                else -> DownloadState.DOWNLOADING
                            },
                            detail = if (postProcessing) label else downloadProgressMessage(label)
                        )
                    }
                    // Progress notifications are throttled to about one per second.
                    if (System.currentTimeMillis() - lastNotification > 1_000) {
                        showNotification(repository.find(item.id) ?: item)
                        lastNotification = System.currentTimeMillis()
                    }
                }
                currentCoroutineContext().ensureActive()
                // A cancel recorded only in the repository becomes a CancellationException here.
                // The same check comes before each step that writes output.
                if (repository.find(item.id)?.state == DownloadState.CANCELLED) throw CancellationException()
                TransferFiles.markReady(downloadRoot, source)
                repository.update(item.id) {
                    it.copy(
                        state = DownloadState.SAVING,
                        percent = 100f,
                        detail = "Salvando no destino escolhido…"
                    )
                }
                showNotification(repository.find(item.id) ?: item)
                // The callback records the target while saving is still running, so a cancel
                // during saving still knows which partial file to delete.
                val target = storage.save(source, item) { finalSave = it }
                finalSave = target
                currentCoroutineContext().ensureActive()
                if (repository.find(item.id)?.state == DownloadState.CANCELLED) throw CancellationException()
                app.library.add(item, target, source.name)
                currentCoroutineContext().ensureActive()
                if (repository.find(item.id)?.state == DownloadState.CANCELLED) throw CancellationException()
                repository.update(item.id) {
                    if (it.state == DownloadState.CANCELLED) it else it.copy(
                        state = DownloadState.COMPLETED,
                        percent = 100f,
                        detail = source.name,
                        outputUri = target.toString()
                    )
                }
                // If the COMPLETED update was refused because the item was cancelled, it is
                // handled as a cancellation.
                if (repository.find(item.id)?.state != DownloadState.COMPLETED) throw CancellationException()
                repository.flush()
                // success is set before storage.finish, so if finish throws, the catch branches
                // leave the item alone and finally still deletes the working folder.
                success = true
                storage.finish(item)
            }
        } catch (cause: TimeoutCancellationException) {
            if (!success) {
                app.engine.cancel(item.id)
                repository.update(item.id) {
                    it.copy(
                        state = DownloadState.FAILED,
                        detail = "Tempo limite atingido. O progresso recuperável foi preservado. Toque em Tentar novamente."
                    )
                }
            }
        } catch (cause: CancellationException) {
            if (!success) {
                app.engine.cancel(item.id)
                // A FAILED state already written, for example by onTimeout, is kept rather than
                // replaced by CANCELLED.
                if (repository.find(item.id)?.state != DownloadState.FAILED) repository.cancel(item.id)
            }
        } catch (cause: Exception) {
            if (!success) {
                repository.update(item.id) {
                    if (it.state == DownloadState.CANCELLED) it else it.copy(
                        state = DownloadState.FAILED,
                        detail = friendlyError(cause)
                    )
                }
            }
        } finally {
            // NonCancellable lets this cleanup suspend even though the job may already be
            // cancelled. Without it, withContext would throw at once.
            withContext(NonCancellable + Dispatchers.IO) {
                val cancelled = repository.find(item.id)?.state == DownloadState.CANCELLED
                if (!success && cancelled) {
                    // Um cancelamento antes da conclusão não deixa o arquivo parcial no destino.
                    finalSave?.let { partial ->
                        runCatching {
                            // The partial file may already be in the library, because it is added
                            // there before the last cancel check. In that case the library deletes
                            // it. Otherwise it is deleted as a document or through the content
                            // resolver.
                            val saved = app.library.items.value.firstOrNull { it.uri == partial.toString() }
                            if (saved != null) {
                                app.library.delete(saved)
                            } else if (DocumentsContract.isDocumentUri(this@DownloadService, partial)) {
                                DocumentsContract.deleteDocument(contentResolver, partial)
                            } else {
                                contentResolver.delete(partial, null, null)
                            }
                        }
                    }
                }
                // Failed or timed-out items keep their working folder, so Tentar novamente can
                // resume from it.
                if (success || cancelled) {
                    if (cancelled) runCatching { storage.discard(item) }
                    destination.deleteRecursively()
                }
                repository.flush()
            }
        }
    }

    private fun notification(title: String, item: DownloadItem?): Notification {
        // Every notification opens MainActivity through the same PendingIntent.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_audio)
            .setContentTitle(title)
            .setContentText(
                item?.let {
                    val stage = when (it.state) {
                        DownloadState.CONVERTING -> "Conversão"
                        DownloadState.SAVING -> "Salvando"
                        else -> "Download"
                    }
                    // For example, a percent of 42.7 shows " · 42%", and -1 shows " ·
                    // preparando…".
                    val percent = if (it.percent >= 0) " · ${it.percent.toInt()}%" else " · preparando…"
                    "$stage · ${it.options.format.name}$percent"
                } ?: "Os arquivos são processados neste aparelho."
            )
            .setContentIntent(open)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setProgress(
                100,
                item?.percent?.toInt()?.coerceIn(0, 100) ?: 0,
                item == null || item.percent < 0 || item.state == DownloadState.SAVING
            )
        item?.let {
            // Using the id's hash as the request code keeps each item's cancel intent separate.
            // FLAG_UPDATE_CURRENT refreshes its id extra. Tapping it reaches the CANCEL branch of
            // onStartCommand.
            val cancelIntent = PendingIntent.getService(
                this,
                it.id.hashCode(),
                Intent(this, DownloadService::class.java).setAction(CANCEL).putExtra("id", it.id),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            builder.addAction(0, "Cancelar", cancelIntent)
        }
        return builder.build()
    }

    private fun showNotification(item: DownloadItem) {
        // This reuses the foreground notification id, so it replaces the notification instead of
        // adding a second one.
        getSystemService(NotificationManager::class.java)!!.notify(
            NOTIFICATION_ID,
            notification(item.video.title, item)
        )
    }

    /**
     * Android calls this when the foreground service's time limit is reached.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        // The item is marked FAILED before cancelling, so the cancellation handler in
        // processItem keeps that state.
        currentId?.let { id ->
            repository.update(id) {
                it.copy(
                    state = DownloadState.FAILED,
                    detail = "O Android interrompeu a tarefa. Toque em Tentar novamente para recuperar o progresso."
                )
            }
            app.engine.cancel(id)
        }
        stopSelf()
        currentTask?.cancel()
        // Both jobs are cancelled because the item job is not a child of worker.
        worker?.cancel()
    }

    override fun onDestroy() {
        currentId?.let { id ->
            // A expiração do serviço não pode deixar uma transferência visualmente ativa para sempre.
            val item = repository.find(id)
            if (item?.active == true) {
                repository.update(id) {
                    it.copy(
                        state = DownloadState.FAILED,
                        detail = "Tarefa interrompida. Toque em Tentar novamente para recuperar o progresso."
                    )
                }
            }
            app.engine.cancel(id)
        }
        // This cancels the worker and any item job. The wake lock is released here too, in case
        // destruction comes before processQueue's finally has run.
        scope.cancel()
        if (wakeLock?.isHeld == true) wakeLock?.release()
        wakeLock = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
