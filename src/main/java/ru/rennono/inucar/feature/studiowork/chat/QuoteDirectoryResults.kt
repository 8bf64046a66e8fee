/*
 * Turns each QuoteSearch into load states for the studio directory: Loading first, then everything
 * the search function emits for its request. The last request is kept in a shared ObjectRef, so
 * consecutive calls compare against the one before.
 */
package ru.rennono.inucar.feature.studiowork.chat

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import ru.rennono.inucar.feature.studios.PublicStudio
import ru.rennono.inucar.feature.studios.StudioSearchRequest
import ru.rennono.inucar.feature.studios.StudiosLoad

private class QuoteDirectoryResults(
    private val previous: Ref.ObjectRef<StudioSearchRequest>,
    private val search: (StudioSearchRequest) -> Flow<StudiosLoad<List<PublicStudio>>>,
) {
    suspend operator fun invoke(
        collector: FlowCollector<StudiosLoad<List<PublicStudio>>>,
        quoteSearch: QuoteSearch,
    ) {
        val (request) = quoteSearch
        val searchChanged = request != previous.element
        // Stored before the delay, so repeating the same request right after skips the wait.
        previous.element = request
        collector.emit(StudiosLoad.Loading)
        // Debounce only when the request itself changed.
        if (searchChanged) delay(300)
        collector.emitAll(search(request))
    }
}
