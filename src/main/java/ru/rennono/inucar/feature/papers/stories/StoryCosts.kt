/*
 * Holds the cost summary that storyCosts builds from a list of stories.
 */
package ru.rennono.inucar.feature.papers.stories

internal data class StoryCosts(
    val total: Long,
    val priced: Int,
    val unpriced: List<Story>,
    val byKind: Map<StoryKind, Long>,
)
