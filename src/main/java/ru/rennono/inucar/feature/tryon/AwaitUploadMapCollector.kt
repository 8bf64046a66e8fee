/*
 * Reloads the pending try-on from the store on the IO dispatcher each time the upstream emits a
 * Long, and forwards the result downstream.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class AwaitUploadMapCollector(
    private val collector: FlowCollector<PendingTryOn?>,
    private val tryOnFlow: TryOnFlow,
    private val operation: PendingTryOn,
) : kotlinx.coroutines.flow.FlowCollector<Long> {
    /**
     * The emitted Long is ignored. It only triggers a reload, which may return null.
     */
    override suspend fun emit(value: Long) { collector.emit(withContext(Dispatchers.IO) { tryOnFlow.reloadOperation(operation) }) }
}
