package ru.rennono.inucar.feature.expenses

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each read of [source] to a [ReceiptBlob]. */
private class ReceiptBlobFlow(private val source: Flow<ByteArray?>) : Flow<ReceiptBlob> {
    override suspend fun collect(collector: FlowCollector<ReceiptBlob>) {
        // Each collect starts a new collection of source; nothing is cached between collectors.
        source.collect(ReceiptBlobCollector(collector))
    }
}
