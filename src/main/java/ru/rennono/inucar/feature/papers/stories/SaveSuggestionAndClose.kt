package ru.rennono.inucar.feature.papers.stories

import androidx.compose.runtime.MutableState

/** Сохраняет предложение с заголовком и заметкой и возвращает экран к полосе. */
internal suspend fun saveSuggestionAndClose(
    repository: StoriesRepository,
    view: StoryRoute.EditSuggestion,
    title: String,
    note: String,
    route: MutableState<StoryRoute>,
) {
    // The route switches only after the save returns, so if saving throws, the screen stays on the
    // edit view.
    repository.saveSuggestion(view.suggestion, title, note)
    route.value = StoryRoute.Path
}
