/*
 * Asks the repository to bring back a removed story.
 */
package ru.rennono.inucar.feature.papers.stories

/** Восстановление удалённой истории. */
internal suspend fun restoreRemovedStory(repository: StoriesRepository, story: RemovedStory) {
    repository.restore(story)
}
