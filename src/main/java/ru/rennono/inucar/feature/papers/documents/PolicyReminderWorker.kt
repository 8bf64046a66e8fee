/*
 * Background work whose every run completes with success at once, doing nothing.
 */
package ru.rennono.inucar.feature.papers.documents

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class PolicyReminderWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = Result.success()
}
