/*
 * Reads legacy draft bytes from the cache directory for the given owners and wraps them with a
 * 1440 preview, returning null when there is no draft.
 */
package ru.rennono.inucar.feature.tryon.interior

import android.content.Context

import ru.rennono.inucar.feature.tryon.TryOnPhotos

internal class LegacyDraftRecovery(
    private val context: Context,
    private val savedName: String,
    private val savedOwner: String,
    private val owner: String,
    private val receipts: FileInteriorReceipts?,
    private val studioStamp: Boolean,
) {
    fun recover(): InteriorPhoto? {
        return TryOnPhotos.legacyInteriorDraft(context.cacheDir, savedName, savedOwner, owner)
            ?.let { bytes ->
                runCatching { receipts?.recoverLegacyLook(bytes, studioStamp) }
                InteriorPhoto(bytes, TryOnPhotos.preview(bytes, 1440))
            }
    }
}
