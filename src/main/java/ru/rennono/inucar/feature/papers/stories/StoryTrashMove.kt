package ru.rennono.inucar.feature.papers.stories

import androidx.compose.runtime.MutableState

/** В корзину и возврат к разделу «Путь». */
internal suspend fun moveStoryToTrash(
    repository: StoriesRepository,
    story: Story,
    onRoute: MutableState<StoryRoute>,
) {
    repository.moveToTrash(story)
    // Runs only after moveToTrash returns; a throw keeps the route.
    onRoute.value = StoryRoute.Path
}
