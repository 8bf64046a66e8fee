package ru.rennono.inucar.ui.profile

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Writes each emitted catalog count into result state.
 */
internal class CatalogCountCollector(
    private val scope: ProduceStateScope<Result<Int>?>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Each emission overwrites the previous state; this collector never writes a failure.
        scope.value = Result.success(value)
    }
}
