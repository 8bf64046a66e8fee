/*
 * Wraps a ReceiptBlob collector so that nullable byte reads pass through: null becomes Missing,
 * and bytes become Ready.
 */
package ru.rennono.inucar.feature.expenses

import kotlinx.coroutines.flow.FlowCollector

internal class ReceiptBlobCollector(private val downstream: FlowCollector<ReceiptBlob>) : FlowCollector<ByteArray?> {
    override suspend fun emit(value: ByteArray?) {
        downstream.emit(if (value == null) ReceiptBlob.Missing else ReceiptBlob.Ready(value))
    }
}
