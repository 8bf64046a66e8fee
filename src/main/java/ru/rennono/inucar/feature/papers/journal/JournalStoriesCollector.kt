/*
 * Stores the story half of each emitted pair as a successful Result in the produce-state scope;
 * the removed-story list in the second slot is dropped.
 */
package ru.rennono.inucar.feature.papers.journal

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector
import ru.rennono.inucar.feature.papers.stories.RemovedStory
import ru.rennono.inucar.feature.papers.stories.Story

internal class JournalStoriesCollector(
    private val scope: ProduceStateScope<Result<List<Story>>>,
) : FlowCollector<Pair<List<Story>, List<RemovedStory>>> {
    override suspend fun emit(value: Pair<List<Story>, List<RemovedStory>>) {
        scope.value = Result.success(value.first)
    }
}
