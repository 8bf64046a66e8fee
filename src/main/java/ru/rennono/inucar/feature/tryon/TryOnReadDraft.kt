/*
 * Reads the draft photo's bytes together with an optional preview. The preview is kept, with its
 * modification time, only if its path is an existing regular file. These are blocking reads.
 */
package ru.rennono.inucar.feature.tryon

import java.io.File
import kotlinx.coroutines.CoroutineScope

private class TryOnReadDraft(
    private val draftPhoto: File,
    private val preview: File?,
) : suspend CoroutineScope.() -> Pair<ByteArray, LocalTryOnPreview?> {
    override suspend fun invoke(scope: CoroutineScope) = Pair(
        draftPhoto.readBytes(),
        preview?.takeIf { it.isFile }?.let { LocalTryOnPreview(it.readBytes(), it.lastModified()) },
    )
}
