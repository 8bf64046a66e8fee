/*
 * Clears out an older reminder setup once per process. It deletes the queue file, cancels the
 * tagged work, the notification and the matching PendingIntent, then sets the flag. The mutex
 * serializes callers, and once the flag is set, later calls return at once.
 */
@file:JvmName("PolicyReminderWorkerKt")

package ru.rennono.inucar.feature.papers.documents

import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationManagerCompat
import androidx.work.WorkManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

private const val WORK_TAG = "papers.policy.reminder"

private const val NOTIFICATION_ID = 23093

private val retirement = Mutex()

private var legacyRetired = false

const val PAPERS_OPEN_POLICY_EXTRA =
    "ru.rennono.inucar.OPEN_POLICY"

internal suspend fun retireLegacyPolicyReminders(
    context: Context
) = withContext(Dispatchers.IO) {
    retirement.withLock {
        if (legacyRetired) return@withContext
        val queue = File(
            context.noBackupFilesDir,
            "papers_private/reminders/active.json"
        )
        if (queue.exists()) {
            // A failed delete throws before the flag is set, so the next call retries every step.
            check(queue.delete())
        }
        WorkManager.getInstance(context)
            .cancelAllWorkByTag(WORK_TAG)
            .result.get()
        NotificationManagerCompat.from(context)
            .cancel(NOTIFICATION_ID)
        // Matches by launch intent and NOTIFICATION_ID request code; FLAG_NO_CREATE gives null
        // instead of creating one, so only an existing intent is cancelled.
        context.packageManager
            .getLaunchIntentForPackage(context.packageName)
            ?.let { launch ->
                PendingIntent.getActivity(
                    context,
                    NOTIFICATION_ID,
                    launch,
                    PendingIntent.FLAG_NO_CREATE or
                        PendingIntent.FLAG_IMMUTABLE
                )?.cancel()
            }
        legacyRetired = true
    }
}
