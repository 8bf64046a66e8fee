/*
 * Adapts a collector of source and service pairs so it accepts plain source lists.
 */
package ru.rennono.inucar.feature.papers.stories

// Дополняет каждый список внешних источников неизменным списком сервисных.
class SuggestionSourcesMapCollector<T>(
    private val collector: kotlinx.coroutines.flow.FlowCollector<
        Pair<List<LookStorySource>, List<ServiceStorySource>>,
    >,
    private val service: List<ServiceStorySource>,
) : kotlinx.coroutines.flow.FlowCollector<List<LookStorySource>> {
    /**
     * The same service list is paired with every emitted value.
     */
    override suspend fun emit(value: List<LookStorySource>) = collector.emit(value to service)
}
