/*
 * Records a failure of the story flow in the produce-state scope as a failed Result carrying the
 * thrown error, so readers see it instead of the last story list.
 */
package ru.rennono.inucar.feature.papers.journal

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector
import ru.rennono.inucar.feature.papers.stories.RemovedStory
import ru.rennono.inucar.feature.papers.stories.Story

internal class JournalStoriesErrorHandler(
    private val scope: ProduceStateScope<Result<List<Story>>>,
) {
    suspend operator fun invoke(
        collector: FlowCollector<Pair<List<Story>, List<RemovedStory>>>,
        error: Throwable,
    ) {
        scope.value = Result.failure(error)
    }
}
