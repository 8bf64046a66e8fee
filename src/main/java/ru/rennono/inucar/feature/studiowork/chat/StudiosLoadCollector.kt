/*
 * Flow collector that writes each emitted directory load state into a MutableState, replacing the
 * previous value, so readers see the latest one.
 */
package ru.rennono.inucar.feature.studiowork.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import ru.rennono.inucar.feature.studios.PublicStudio
import ru.rennono.inucar.feature.studios.StudiosLoad

private class StudiosLoadCollector(
    private val results: MutableState<StudiosLoad<List<PublicStudio>>>,
) : FlowCollector<StudiosLoad<List<PublicStudio>>> {
    override suspend fun emit(value: StudiosLoad<List<PublicStudio>>) {
        results.value = value
    }
}
