/*
 * Saves a story through the repository, then confirms the save with a haptic tick.
 */
package ru.rennono.inucar.feature.papers.stories

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/** Сохранение истории с тактильным откликом. */
private suspend fun saveStory(
    repository: StoriesRepository,
    id: String?,
    title: String,
    reading: String,
    draft: StoryDraft,
    photos: List<ByteArray>,
    draftSlot: DraftSlot,
    haptics: HapticFeedback,
) {
    // A null id marks a new story, so a fresh id is taken from the local store before saving.
    repository.save(id ?: repository.local.newId(), draft, title, reading, photos, draftSlot)
    // Runs only after the save call returns; if saving throws, no feedback is given.
    haptics.performHapticFeedback(HapticFeedbackType.Confirm)
}
