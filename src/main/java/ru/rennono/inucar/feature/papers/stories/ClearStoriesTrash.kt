/*
 * Delegates clearing the stories trash to the repository.
 */
package ru.rennono.inucar.feature.papers.stories

/** Очищает корзину сторис. */
internal suspend fun clearStoriesTrash(repository: StoriesRepository) {
    repository.clearTrash()
}
