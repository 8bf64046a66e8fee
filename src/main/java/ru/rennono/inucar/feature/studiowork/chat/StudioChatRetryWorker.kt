/*
 * Reads an account, a side route and, for Member only, a membership id from the work input; a
 * missing or invalid value fails the work without retry. It then starts AccountWiring, runs
 * deliverStudioChat for that scope and maps Finished to success and Retry to a WorkManager retry.
 */
package ru.rennono.inucar.feature.studiowork.chat

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import ru.rennono.inucar.feature.studiowork.team.studioUuid
import ru.rennono.inucar.ui.wiring.AccountWiring

/** Runs studio-chat delivery for the account and side given in its input data. */
class StudioChatRetryWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val account = inputData.getString("studio_chat_account")
            ?.takeIf(String::isNotBlank)
            ?: return Result.failure()
        // The stored value must equal a side's route, the lowercase enum name.
        val side = StudioChatSide.entries.find {
            it.route == inputData.getString("studio_chat_side")
        } ?: return Result.failure()
        val membership = if (side == StudioChatSide.Member) {
            studioUuid(inputData.getString("studio_chat_membership"))
                ?: return Result.failure()
        } else null
        val scope = StudioChatWorkScope(account, side, membership)
        AccountWiring.start(applicationContext)
        return when (
            deliverStudioChat(
                applicationContext.noBackupFilesDir,
                scope,
                studioChatSessions(applicationContext),
            )
        ) {
            StudioChatDelivery.Finished -> Result.success()
            StudioChatDelivery.Retry -> Result.retry()
        }
    }
}
