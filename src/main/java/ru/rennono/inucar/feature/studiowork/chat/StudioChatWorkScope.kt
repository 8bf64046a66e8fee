/*
 * Enqueues one network-constrained retry job per chat scope, under a name derived from the scope's
 * cache directory. schedule first checks the existing work states for that name and returns early
 * unless needsStudioChatWork accepts them.
 */
package ru.rennono.inucar.feature.studiowork.chat

import android.content.Context
import androidx.concurrent.futures.await
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.File
import kotlinx.coroutines.flow.first

data class StudioChatWorkScope(
    val accountId: String,
    val side: StudioChatSide,
    val membershipId: String?,
) {
    fun directory(root: File): File = chatCacheDirectory(
        root, accountId, side, membershipId,
    )

    /**
     * Only the directory's last path segment is used, so scopes whose directories share a name
     * share one work chain.
     */
    fun uniqueName(root: File): String = "studio-chat-${directory(root).name}"

    suspend fun schedule(context: Context) {
        val workManager = WorkManager.getInstance(context)
        val name = uniqueName(context.noBackupFilesDir)
        val current = workManager.getWorkInfosForUniqueWorkFlow(name).first()
        if (!needsStudioChatWork(current.map(WorkInfo::state))) return
        val request = OneTimeWorkRequestBuilder<StudioChatRetryWorker>()
            .setInputData(workDataOf(
                "studio_chat_account" to accountId,
                "studio_chat_side" to side.route,
                "studio_chat_membership" to membershipId,
            ))
            .setConstraints(Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build())
            .build()
        // APPEND_OR_REPLACE queues behind unfinished work of this name, or starts a new chain if
        // that chain failed or was cancelled.
        workManager.enqueueUniqueWork(name, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
            .result.await()
    }
}
