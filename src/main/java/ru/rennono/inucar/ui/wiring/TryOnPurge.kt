package ru.rennono.inucar.ui.wiring

import android.content.Context
import androidx.work.WorkManager
import java.io.File
import ru.rennono.inucar.feature.tryon.TryOnNotices
import ru.rennono.inucar.feature.tryon.filmCatalogSha
import ru.rennono.inucar.feature.tryon.tryOnIdentifier
import ru.rennono.inucar.feature.tryon.tryOnWorkTag

/**
 * Remove this account's local try-on artifacts: its queued work, its notices and every
 * directory its files can be kept in.
 */
internal suspend fun tryOnPurge(accountId: String, context: Context) {
    // The id is interpolated into file paths below, so it must match the identifier pattern;
    // otherwise this throws before anything is removed.
    require(tryOnIdentifier.matches(accountId))
    WorkManager.getInstance(context).cancelAllWorkByTag(tryOnWorkTag(accountId))
    TryOnNotices.purge(context, accountId)
    // A directory that is already absent counts as deleted. The first one left partly removed
    // throws, and the remaining entries are not attempted.
    listOf(
        File(context.filesDir, "tryon/$accountId"),
        File(context.noBackupFilesDir, "tryon-shares/$accountId"),
        File(context.noBackupFilesDir, "tryon-results/$accountId"),
        File(context.noBackupFilesDir, "tryon/account-$accountId"),
        // The interior staging directory is named by a hash of the account id.
        File(context.noBackupFilesDir, "tryon-interior/account-${filmCatalogSha(accountId.encodeToByteArray())}"),
    ).forEach { require(it.deleteRecursively()) }
}
