/*
 * Uploads one account blob, named by owner and digest in the input data, through a replaceable
 * deliver function, and turns the delivery outcome into a WorkManager result. The secondary
 * constructor builds the default deliver, which starts the account wiring, gets a session and
 * hands local records and the API's putBlob to deliverAccountBlob.
 */
package ru.rennono.inucar.data.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import ru.rennono.inucar.data.InUCarApi
import ru.rennono.inucar.data.blobs.blobShaFormat
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.ui.wiring.AccountWiring

class AccountSyncBlobWorker(
    context: Context,
    parameters: WorkerParameters,
    private val deliver: suspend (AccountBlobWork) -> AccountBlobDelivery,
) : CoroutineWorker(context, parameters) {
    constructor(context: Context, parameters: WorkerParameters) : this(
        context = context,
        parameters = parameters,
        deliver = { work ->
            val appContext = context.applicationContext
            AccountWiring.start(appContext)
            val app = AccountWiring.sessions(appContext) {
                // When no session exists even after start, this throws inside deliver, so the
                // exception leaves doWork instead of becoming a mapped result.
                error("Account session was not started")
            }
            deliverAccountBlob(
                work,
                LocalRecords(appContext.filesDir.resolve("inucar_data"), work.owner),
                app,
                InUCarApi()::putBlob,
            )
        },
    )

    override suspend fun doWork(): Result {
        // An absent or blank owner fails permanently, before deliver is ever called.
        val owner = inputData.getString("owner")?.takeIf { it.isNotBlank() } ?: return Result.failure()
        val digest = inputData.getString("digest") ?: return Result.failure()
        // Digests not matching blobShaFormat fail permanently rather than retrying.
        if (!blobShaFormat.matches(digest)) return Result.failure()
        return when (deliver(AccountBlobWork(owner, digest))) {
            // Only this branch adds the "uploaded" output flag.
            AccountBlobDelivery.Uploaded -> Result.success(workDataOf("uploaded" to true))
            // Missing counts as success, so WorkManager will not reschedule it.
            AccountBlobDelivery.Missing -> Result.success()
            AccountBlobDelivery.Unavailable -> Result.failure()
            // Unlike Unavailable, this lets WorkManager reschedule with its backoff.
            AccountBlobDelivery.Retry -> Result.retry()
        }
    }
}
