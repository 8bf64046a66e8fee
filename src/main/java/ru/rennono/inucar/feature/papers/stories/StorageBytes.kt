package ru.rennono.inucar.feature.papers.stories

import kotlinx.serialization.json.Json

/**
 * Disk the stories still occupy: the JSON (payloads + trash) plus the stored bytes of each referenced
 * blob. Missing blobs report no size.
 */
internal suspend fun storageBytes(
    live: List<Story>,
    removed: List<RemovedStory>,
    repository: StoriesRepository,
): Long = storyStorageBytes(
    recordBytes = live.sumOf { it.record.payload.toString().encodeToByteArray().size.toLong() } +
        removed.sumOf { Json.encodeToString(RemovedStory.serializer(), it).encodeToByteArray().size.toLong() },
    hashes = (live.map(Story::record) + removed.map(RemovedStory::record)).flatMap { record -> record.blobs },
    readSize = { blobId -> blobSizeOf(blobId, repository) },
)
