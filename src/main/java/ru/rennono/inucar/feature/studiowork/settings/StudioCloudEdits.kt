package ru.rennono.inucar.feature.studiowork.settings

import java.io.IOException
import ru.rennono.inucar.data.blobs.sha256
import ru.rennono.inucar.data.sync.RecordKinds
import ru.rennono.inucar.data.sync.SyncRecord
import ru.rennono.inucar.feature.studiowork.StudioBookCodec
import ru.rennono.inucar.feature.studiowork.splitStudioBook

/**
 * Splits the stored book into per-group sync records, uploads each distinct attachment once
 * and returns only the records whose payload or attachment set changed.
 */
suspend fun prepareStudioCloudEdits(
    before: List<SyncRecord>,
    after: StudioRestoreBundle,
    putBlob: suspend (ByteArray) -> String,
): List<StudioCloudEdit> {
    val book = StudioBookCodec.decode(after.book.toString())
    // Books with a format version above 1 are rejected before any record is compared or attachment
    // uploaded.
    if (book.book.formatVersion > 1) throw IOException("Unsupported studio book format")
    val split = splitStudioBook(book.raw)
    val old = before.associateBy { it.key }
    // Every existing record must be a studio kind; a single outsider aborts the whole edit list.
    if (!old.values.all { RecordKinds.isStudio(it.kind) }) throw IOException("Record outside studio section")
    // A missing or badly sized attachment fails here, before anything is uploaded.
    val digests = StudioBackupCodec.requiredFilenames(book.raw).associateWith { name ->
        val bytes = after.files[name] ?: throw IOException("Missing studio attachment")
        // Attachments must be non-empty and at most 40 MiB.
        if (bytes.size !in 1..40 * 1024 * 1024) throw IOException("Invalid studio attachment size")
        sha256(bytes)
    }
    val changes = buildList {
        split.forEach { (key, grouped) ->
            val current = old[key]
            val references = grouped.files(digests)
            val payload = grouped.payload(references, current?.payload)
            // Sorted and de-duplicated on both sides, so order or repeats alone never count as a
            // change.
            val blobs = references.values.distinct().sorted()
            if (current == null || current.deleted || current.payload != payload ||
                current.blobs.distinct().sorted() != blobs
            ) add(StudioCloudEdit(grouped.kind, grouped.id, current, payload, blobs))
        }
        // Keys gone from the book become deletions with a null payload, unless already deleted.
        old.forEach { (key, current) ->
            if (key !in split && !current.deleted) add(StudioCloudEdit(current.kind, current.id, current, null, emptyList()))
        }
    }
    // Upload by digest, not by archive filename: duplicate attachments are uploaded once.
    for ((name, digest) in digests.entries.distinctBy { it.value }) {
        // Uploads run only after every edit is computed; any digest mismatch discards all edits.
        if (putBlob(after.files.getValue(name)) != digest) throw IOException("Studio attachment digest changed")
    }
    return changes
}
