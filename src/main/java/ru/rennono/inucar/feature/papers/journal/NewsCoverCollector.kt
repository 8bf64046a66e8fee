/*
 * Converts each emitted cover payload into a cover state: a byte array becomes Ready holding that
 * array, while a null emission becomes Missing.
 */
package ru.rennono.inucar.feature.papers.journal

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector

internal class NewsCoverCollector(
    private val scope: ProduceStateScope<NewsCoverState>,
) : FlowCollector<ByteArray?> {
    override suspend fun emit(value: ByteArray?) {
        scope.value = if (value != null) {
            NewsCoverState.Ready(value)
        } else {
            NewsCoverState.Missing
        }
    }
}
