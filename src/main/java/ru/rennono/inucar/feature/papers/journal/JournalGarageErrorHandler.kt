/*
 * Turns a vehicle-flow failure into the produce-state value: the thrown error is stored as a
 * failed Result, which replaces any vehicle list shown earlier.
 */
package ru.rennono.inucar.feature.papers.journal

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector
import ru.rennono.inucar.data.Vehicle

internal class JournalGarageErrorHandler(
    private val scope: ProduceStateScope<Result<List<Vehicle>>>,
) {
    suspend operator fun invoke(
        collector: FlowCollector<List<Vehicle>>,
        error: Throwable,
    ) {
        scope.value = Result.failure(error)
    }
}
