/*
 * Stores the given bytes as a local blob and returns put's string result, but only after the
 * studio scope check passes.
 */
package ru.rennono.inucar.feature.studiowork

internal class ReplaceBookEdits(
    private val isCurrent: () -> Boolean,
    private val records: StudioBookRecords,
) {
    suspend operator fun invoke(bytes: ByteArray): String {
        requireStudioScope(isCurrent)
        return records.local.blobs.put(bytes)
    }
}
