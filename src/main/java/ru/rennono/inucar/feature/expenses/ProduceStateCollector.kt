package ru.rennono.inucar.feature.expenses

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector

/** Publishes each received [ReceiptBlob] as the produced state. */
private class ProduceStateCollector(private val scope: ProduceStateScope<ReceiptBlob>) : FlowCollector<ReceiptBlob> {
    override suspend fun emit(value: ReceiptBlob) {
        // Each emit overwrites the state, so readers see only the most recent value.
        scope.value = value
    }
}
