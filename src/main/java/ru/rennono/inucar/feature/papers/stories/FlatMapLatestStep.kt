package ru.rennono.inucar.feature.papers.stories

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map

/** Maps each look-order snapshot into the existing source pipeline and forwards that inner flow. */
private suspend fun FlowCollector<List<LookStorySource>>.flatMapLatestStep(
    pair: Pair<List<String>, List<String>>,
    repository: StoriesRepository
) {
    // first lists the blob ids to observe; second is the look order applied to available looks.
    val blobs = pair.first
    val order = pair.second
    val inner = observeAvailableStoryLooks(repository.local.blobs, blobs)
        .map { available -> storyLookSources(available, order) }
    emitAll(inner)
}
