/*
 * Checks whether a remote tombstone removes a stored journal story, and sums a story's storage
 * bytes from its record and blob sizes.
 */
package ru.rennono.inucar.feature.papers.stories

import java.time.Instant

import ru.rennono.inucar.data.sync.SyncRecord
import ru.rennono.inucar.feature.papers.documents.iosTimestamp

// Удаление учитывается, если оно не старше последнего изменения записи и срок корзины ещё не истёк.
fun removedByRemote(
    previous: SyncRecord,
    tombstone: SyncRecord,
    now: Instant,
): RemovedStory? {
    if (previous.kind != "journal-stories" || previous.key != tombstone.key) return null
    decodeStory(previous) ?: return null
    val deletedAt = parseInstant(tombstone.deletedAt) ?: return null
    // Equal times count as a removal, but a tombstone at 10:00 against an 11:00 update yields
    // null.
    if (deletedAt < (parseInstant(previous.updatedAt) ?: return null)) return null
    if (trashDays(deletedAt, now) <= 0) return null
    return RemovedStory(previous, deletedAt.iosTimestamp())
}

suspend fun storyStorageBytes(
    recordBytes: Long,
    hashes: List<String>,
    readSize: suspend (String) -> Int?,
): Long {
    var bytes = recordBytes
    // Duplicate hashes count once, and an unknown size adds zero.
    for (hash in hashes.distinct()) {
        bytes += readSize(hash) ?: 0
    }
    return bytes
}
