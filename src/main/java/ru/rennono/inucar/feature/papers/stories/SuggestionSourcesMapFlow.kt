/*
 * Flow that pairs each list from the wrapped source flow with a fixed service list.
 */
package ru.rennono.inucar.feature.papers.stories

class SuggestionSourcesMapFlow(
    private val source: kotlinx.coroutines.flow.Flow<List<LookStorySource>>,
    private val service: List<ServiceStorySource>,
) : kotlinx.coroutines.flow.Flow<Pair<List<LookStorySource>, List<ServiceStorySource>>> {
    override suspend fun collect(
        collector: kotlinx.coroutines.flow.FlowCollector<
            Pair<List<LookStorySource>, List<ServiceStorySource>>,
        >,
    ) {
        // Each collect call collects the source anew and passes its values through a pairing
        // collector.
        source.collect(SuggestionSourcesMapCollector<Any?>(collector, service))
    }
}
