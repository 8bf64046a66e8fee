/*
 * Emits a single pair of empty lists and ignores the error.
 */
package ru.rennono.inucar.feature.papers.stories

internal suspend fun kotlinx.coroutines.flow.FlowCollector<
    Pair<List<LookStorySource>, List<ServiceStorySource>>,
>.emptySuggestionsFallback(error: Throwable) {
    emit(emptyList<LookStorySource>() to emptyList())
}
