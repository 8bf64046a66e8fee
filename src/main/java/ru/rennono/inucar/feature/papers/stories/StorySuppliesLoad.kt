/*
 * Opens the supplies editor on the stored SUPPLIES draft, falling back to the seed the caller
 * passes.
 */
package ru.rennono.inucar.feature.papers.stories

import androidx.compose.runtime.MutableState

/** Раздел запчастей: черновик либо переданная заготовка. */
internal suspend fun loadSuppliesDraft(
    repository: StoriesRepository,
    seed: StoryDraft,
    onRoute: MutableState<StoryRoute>,
) {
    // A stored draft wins, so the seed is ignored whenever one exists.
    val draft = repository.loadDraft(DraftSlot.SUPPLIES) ?: seed
    onRoute.value = StoryRoute.Write(draft, DraftSlot.SUPPLIES)
}
