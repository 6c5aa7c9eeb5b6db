/*
 * Background job that runs the application's update check and returns success once the check
 * completes. The application context must be an AudioApplication.
 */
package br.com.velvidor.audiomp3

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class UpdateCheckWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        (applicationContext as AudioApplication).updates.checkForUpdates()
        return Result.success()
    }
}
