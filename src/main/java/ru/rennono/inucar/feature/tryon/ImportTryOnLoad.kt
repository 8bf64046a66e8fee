/*
 * Imports a try-on result through loadForTryOn and records whether it succeeded in Compose state.
 * Inside the block, isCurrentOwner is checked against the local records and the scope before
 * onImportLabResult gets the reference and the frames' image bytes.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.runtime.MutableState
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.ui.wiring.WiringScope

internal class ImportTryOnLoad(
    private val onImportLabResult: suspend (ResultReference, TryOnQuoteFrames) -> Unit,
    private val reference: ResultReference,
    private val beforeFrame: DownloadedMedia?,
    private val afterFrame: DownloadedMedia,
    private val local: LocalRecords,
    private val frame: WiringScope,
    private val importResult: MutableState<Boolean>,
    private val importing: MutableState<Boolean>,
) {
    suspend fun run() {
        // importResult is true only when loadForTryOn reports success; a failed check throws
        // before the callback runs.
        importResult.value = loadForTryOn {
            check(isCurrentOwner(local, frame))
            // The before frame is optional, so its bytes may be null; the after bytes are always
            // present.
            onImportLabResult(reference, TryOnQuoteFrames(beforeFrame?.image?.bytes, afterFrame.image.bytes))
        }.isSuccess
        // importing is cleared once loadForTryOn returns, whether or not the import succeeded.
        importing.value = false
    }
}
