/*
 * Adapts a StoriesLoad collector to accept pairs of stories and removed stories.
 */
package ru.rennono.inucar.feature.papers.stories

import kotlinx.coroutines.flow.FlowCollector

internal class StoryLoadCollector(
    private val collector: FlowCollector<StoriesLoad>,
) : FlowCollector<Pair<List<Story>, List<RemovedStory>>> {
    override suspend fun emit(value: Pair<List<Story>, List<RemovedStory>>) {
        // first holds the stories, second the removed ones.
        collector.emit(StoriesLoad.Read(value.first, value.second))
    }
}
