/*
 * Passes a result's before and after frame bytes to the import callback as quote frames, but only
 * after confirming the current owner.
 */
package ru.rennono.inucar.feature.tryon

import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.ui.wiring.WiringScope

internal suspend fun tryOnResultScreenImportLab(
    local: LocalRecords,
    reference: ResultReference,
    frame: WiringScope,
    beforeFrame: DownloadedMedia,
    afterFrame: DownloadedMedia,
    onImportLabResult: suspend (ResultReference, TryOnQuoteFrames) -> Unit,
) {
    // check throws IllegalStateException when isCurrentOwner is false, so the callback is not
    // reached in that case.
    check(isCurrentOwner(local, frame))
    onImportLabResult(
        reference, TryOnQuoteFrames(
            before = beforeFrame.image.bytes,
            after = afterFrame.image.bytes,
        )
    )
}
