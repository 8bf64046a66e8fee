/*
 * Opens the editor on the stored PATH draft, or on a blank default draft when none is stored.
 */
package ru.rennono.inucar.feature.papers.stories

import androidx.compose.runtime.MutableState

/** Раздел «Путь»: черновик либо чистый холст. */
internal suspend fun loadPathDraft(
    repository: StoriesRepository,
    onRoute: MutableState<StoryRoute>,
) {
    val draft = repository.loadDraft(DraftSlot.PATH) ?: StoryDraft()
    onRoute.value = StoryRoute.Write(draft, DraftSlot.PATH)
}
