/*
 * Publishes each emitted vehicle list into the produce-state scope as a successful Result,
 * replacing whatever value the state held before.
 */
package ru.rennono.inucar.feature.papers.journal

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector
import ru.rennono.inucar.data.Vehicle

internal class JournalGarageCollector(
    private val scope: ProduceStateScope<Result<List<Vehicle>>>,
) : FlowCollector<List<Vehicle>> {
    override suspend fun emit(value: List<Vehicle>) {
        scope.value = Result.success(value)
    }
}
