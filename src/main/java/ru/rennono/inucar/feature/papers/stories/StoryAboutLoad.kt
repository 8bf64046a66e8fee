package ru.rennono.inucar.feature.papers.stories

import androidx.compose.runtime.MutableState

/** Раздел «Об устройстве»: черновик либо пустой ABOUT-холст; слот черновика ABOUT. */
internal suspend fun loadAboutDraft(
    repository: StoriesRepository,
    onRoute: MutableState<StoryRoute>,
) {
    // Without a stored ABOUT draft, the fallback sets kind ABOUT, unlike Path's default.
    val draft = repository.loadDraft(DraftSlot.ABOUT)
        ?: StoryDraft(kind = StoryKind.ABOUT)
    onRoute.value = StoryRoute.Write(draft, DraftSlot.ABOUT)
}
