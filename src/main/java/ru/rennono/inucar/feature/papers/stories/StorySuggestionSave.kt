/*
 * Turns a suggestion into a stored story with no title and an empty note.
 */
package ru.rennono.inucar.feature.papers.stories

/** Превратить предложение в заготовку истории. */
internal suspend fun saveSuggestion(
    repository: StoriesRepository,
    suggestion: StorySuggestion,
) {
    repository.saveSuggestion(suggestion, title = null, note = "")
}
