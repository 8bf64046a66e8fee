/*
 * Recovers a legacy interior draft photo away from the main thread. recoverInteriorPhoto returns
 * null unless both owners are known, then runs LegacyDraftLoader, which moves the
 * LegacyDraftRecovery work onto the IO dispatcher.
 */
package ru.rennono.inucar.feature.tryon.interior

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class LegacyDraftLoader(
    private val context: Context,
    private val savedName: String,
    private val savedOwner: String,
    private val owner: String,
    private val receipts: FileInteriorReceipts?,
    private val studioStamp: Boolean,
) {
    suspend operator fun invoke(): InteriorPhoto? = withContext(Dispatchers.IO) {
        LegacyDraftRecovery(context, savedName, savedOwner, owner, receipts, studioStamp)
            .recover()
    }
}

/** Recovers the photo of a draft the previous version kept in the cache, for the same account. */
internal suspend fun recoverInteriorPhoto(
    context: Context,
    savedName: String,
    savedOwner: String?,
    owner: String?,
    receipts: FileInteriorReceipts?,
    studioStamp: Boolean,
): InteriorPhoto? {
    // If either owner is null, the owners cannot be matched, so nothing is recovered.
    if (savedOwner == null || owner == null) return null
    return LegacyDraftLoader(context, savedName, savedOwner, owner, receipts, studioStamp)()
}
