/*
 * Hands the editor's draft at close to the repository under the slot it was opened with.
 */
package ru.rennono.inucar.feature.papers.stories

/** Запоминает черновик при закрытии редактора. */
private suspend fun storeDraftOnClose(
    repository: StoriesRepository,
    draftSlot: DraftSlot,
    draftAtClose: StoryDraft,
) {
    repository.storeDraft(draftSlot, draftAtClose)
}
