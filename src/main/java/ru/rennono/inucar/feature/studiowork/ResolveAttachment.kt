package ru.rennono.inucar.feature.studiowork

import java.io.File

/**
 * Читает блоб вложения и материализует его в файл; null, если владелец
 * сменился до конца материализации.
 */
internal class ResolveAttachment(
    private val records: StudioBookRecords,
    private val sha: String,
    private val store: StudioBookStore
) {
    suspend operator fun invoke(): File? {
        val bytes = records.readBlob(sha)
        // Checked after the suspending read, because the owner can change while it runs. A file
        // produced for a previous owner is dropped.
        requireStudioScope(store.isOwnerCurrent)
        return store.materializeBlob(sha, bytes)
            ?.takeIf { store.isOwnerCurrent.invoke() }
    }
}
