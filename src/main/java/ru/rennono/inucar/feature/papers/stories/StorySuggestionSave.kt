package ru.rennono.inucar.feature.papers.stories

/** Превратить предложение в заготовку истории. */
private suspend fun saveSuggestion(
    repository: StoriesRepository,
    suggestion: StorySuggestion,
) {
    // Passes no id and empty notes, only the suggestion itself.
    repository.saveSuggestion(suggestion, id = null, notes = "")
}
