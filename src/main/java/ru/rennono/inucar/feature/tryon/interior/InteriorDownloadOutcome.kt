package ru.rennono.inucar.feature.tryon.interior

import android.content.Context
import android.net.Uri
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import ru.rennono.inucar.data.SessionHandle
import ru.rennono.inucar.feature.tryon.ExportImage
import ru.rennono.inucar.feature.tryon.TryOnPhotos

/**
 * Encodes the result, then verifies cancellation immediately before the
 * write, so a cancelled download never becomes a saved file.
 */
internal suspend fun CoroutineScope.interiorDownloadOutcome(
    result: InteriorResult,
    handle: SessionHandle?,
    target: Uri?,
    context: Context,
): DownloadState {
    // A failed encode returns PrepareFailed before anything is opened or written.
    val encoded = encodeInteriorResultPng(result.after) ?: return DownloadState.PrepareFailed
    // Throws if cancelled during encoding, so a cancelled job writes nothing.
    ensureActive()
    // A session that ended while encoding must not write a file.
    check(handle?.lifetime?.isActive != false)
    if (target == null) TryOnPhotos.export(context, ExportImage(encoded))
    else {
        // A null stream from the resolver becomes an IOException, not a silent Saved.
        context.contentResolver.openOutputStream(target)?.use { it.write(encoded) }
            ?: throw IOException("Image is not writable")
    }
    return DownloadState.Saved
}
