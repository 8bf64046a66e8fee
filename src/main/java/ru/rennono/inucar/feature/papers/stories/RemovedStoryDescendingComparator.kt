/*
 * Sorts removed stories by their removed value, largest first, by swapping the compareValues
 * arguments.
 */
package ru.rennono.inucar.feature.papers.stories

/** Newest deletions first. */
class RemovedStoryDescendingComparator<T> : Comparator<RemovedStory> {
    override fun compare(a: RemovedStory, b: RemovedStory) = compareValues(b.removed, a.removed)
}
