/*
 * Wraps a Long flow so that every upstream value becomes a reloaded pending try-on for downstream
 * collectors.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class AwaitUploadMapFlow(
    private val upstream: Flow<Long>,
    private val tryOnFlow: TryOnFlow,
    private val operation: PendingTryOn,
) : Flow<PendingTryOn?> {
    override suspend fun collect(collector: FlowCollector<PendingTryOn?>) {
        // Each collect call builds its own collector, so separate downstream collectors never
        // share state.
        upstream.collect(AwaitUploadMapCollector(collector, tryOnFlow, operation))
    }
}
