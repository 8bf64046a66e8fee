package ru.rennono.inucar.feature.papers.stories

/** Отклонить предложение по его источнику. */
internal suspend fun dismissSuggestion(
    repository: StoriesRepository,
    suggestion: StorySuggestion,
) {
    // Only the source is passed, so dismissal is keyed by it.
    repository.dismissSuggestion(suggestion.source)
}
