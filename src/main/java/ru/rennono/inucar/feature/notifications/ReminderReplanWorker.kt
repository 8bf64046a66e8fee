package ru.rennono.inucar.feature.notifications

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import ru.rennono.inucar.ui.wiring.AccountWiring

/**
 * Re-plans the active local reminders, but only while this device is still
 * the current reminder owner for their scope.
 */
class ReminderReplanWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val scheduler = ReminderScheduler.get(applicationContext)
        // Without active local records there is nothing to re-plan. Returning success rather than
        // retry stops WorkManager from running this again.
        val records = scheduler.activeLocal() ?: return Result.success()
        val scope = ReminderScheduler.scope(records)
        val owner = AccountWiring.isCurrentReminderOwner(applicationContext, scope)
        // A device that is not the owner leaves the schedule untouched. It still reports success,
        // so losing ownership never causes retries.
        if (owner) scheduler.reconcile(records)
        return Result.success()
    }
}
