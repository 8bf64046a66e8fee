/*
 * Emits the given Throwable to the collector as a failed Result instead of throwing it.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.coroutines.flow.FlowCollector

private class TryOnProjectRowCoverErrorHandler {
    suspend fun invoke(collector: FlowCollector<Result<ByteArray>>, e: Throwable) {
        collector.emit(Result.failure(e))
    }
}
