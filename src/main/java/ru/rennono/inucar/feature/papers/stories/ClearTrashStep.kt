package ru.rennono.inucar.feature.papers.stories

import android.util.AtomicFile

/**
 * Deletes the trash files for all soft-deleted stories.
 */
internal suspend fun clearTrashStep(
    stories: List<RemovedStory>,
    repository: StoriesRepository,
) {
    // AtomicFile.delete also removes the backup copy, not just the base file.
    stories.forEach { story -> AtomicFile(repository.trashFile(story.record.id)).delete() }
}
