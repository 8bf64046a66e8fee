package ru.rennono.inucar.feature.expenses

import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns a failure into one more emitted value instead of rethrowing it.
 */
private suspend fun emitReceiptFailure(
    collector: FlowCollector<ReceiptBlob>,
    cause: Throwable,
) {
    // Any upstream failure is shown as a failed receipt.
    collector.emit(ReceiptBlob.Failed)
}
