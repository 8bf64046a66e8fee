package ru.rennono.inucar.feature.papers.stories

import kotlinx.coroutines.flow.FlowCollector

/**
 * Wraps each snapshot and entry pair into one StoriesLoad.Read for the downstream collector.
 */
internal class StoryLoadCollector(
    private val collector: FlowCollector<StoriesLoad>,
) : FlowCollector<Pair<List<StorySnapshot>, List<StoryEntry>>> {
    override suspend fun emit(value: Pair<List<StorySnapshot>, List<StoryEntry>>) {
        // The pair order matters: first holds snapshots, second holds entries.
        collector.emit(StoriesLoad.Read(value.first, value.second))
    }
}
