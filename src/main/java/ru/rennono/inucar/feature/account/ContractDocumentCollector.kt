package ru.rennono.inucar.feature.account

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector

internal class ContractDocumentCollector(
    private val scope: ProduceStateScope<Result<ByteArray>>,
) : FlowCollector<ByteArray> {
    /** Publishes each emitted document as a successful result. */
    override suspend fun emit(value: ByteArray) {
        // Each emission overwrites the produced value, so only the latest document remains.
        scope.value = Result.success(value)
    }
}
