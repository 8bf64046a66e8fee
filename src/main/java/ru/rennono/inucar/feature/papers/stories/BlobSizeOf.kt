/*
 * Size of a locally read blob, or null when none is read.
 */
package ru.rennono.inucar.feature.papers.stories

internal suspend fun blobSizeOf(blobId: String, repository: StoriesRepository) = repository.local.blobs.read(blobId)?.size
