/*
 * Rectifies the reviewed scan to the selected quad and passes the bytes to onAccept. A failure in
 * either step sets error; cancellation is rethrown, and saving is always cleared.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

private suspend fun saveReviewedScan(
    onAccept: (ByteArray) -> Unit,
    capture: ScanCapture,
    selection: ScanQuad,
    error: MutableState<Boolean>,
    saving: MutableState<Boolean>
) {
    try {
        onAccept(rectifyPaperScan(capture.bytes, selection))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = true
    } finally {
        saving.value = false
    }
}
