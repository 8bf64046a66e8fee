/*
 * Runs page-text reads and closes on a shared PDF text reader under the reader's lock, so the two
 * never overlap, and returns thrown exceptions as Result failures.
 */
package ru.rennono.inucar.feature.papers.documents

import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

import ru.rennono.inucar.feature.studiowork.StudioPdfTextReader

internal suspend fun pageTextResult(
    reader: StudioPdfTextReader,
    index: Int,
): Result<String> = currentCoroutineContext().let { scope ->
    synchronized(reader) {
        try {
            // The callback throws CancellationException whenever the reader invokes it after the
            // calling coroutine is cancelled.
            Result.success(reader.pageText(index) { scope.ensureActive() })
        } catch (e: CancellationException) {
            // Cancellation propagates instead of becoming a failed result.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}

internal suspend fun closeReader(
    reader: StudioPdfTextReader,
): Result<Unit> = synchronized(reader) {
    runCatching {
        reader.close()
    }
}
