/*
 * WorkManager job that calls check(true) on the application's access when a nonblank account is
 * selected but not yet synced, then returns success.
 */
package br.com.velvidor.audiomp3

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class DeviceEmailSyncWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        // This cast fails unless the application class is AudioApplication.
        val application = applicationContext as AudioApplication
        val selectedEmail = application.deviceEmail.email.value
        if (selectedEmail.isNotBlank() && !application.deviceEmail.synced.value) {
            // Refresh access only while the selected account is not yet confirmed.
            application.access.check(true)
        }
        return Result.success()
    }
}
