package ru.rennono.inucar.feature.expenses

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.rennono.inucar.data.sync.SyncRecord

/**
 * Returns [record] only if it is the expense with [id]; otherwise throws [ReceiptTargetGone].
 */
internal fun receiptTarget(record: SyncRecord?, id: String): SyncRecord {
    // Ids are compared ignoring case, so ids differing only in letter case name the same expense.
    if (record == null || !record.id.equals(id, ignoreCase = true)) {
        throw ReceiptTargetGone()
    }
    val storedId = record.bookItem("expenses").string("id")
    // An item with no stored id is accepted; a different stored id is rejected.
    if (storedId != null && !storedId.equals(id, ignoreCase = true)) {
        throw ReceiptTargetGone()
    }
    return record
}

/**
 * The payload that removes `photoFileName` together with its `files` entry, and the blob set it
 * references afterwards. The digest always leaves with the reference, and a new one is written
 * only when a new filename is written with it.
 */
fun receiptEdit(record: SyncRecord, name: String?, sha: String?): Pair<JsonObject, List<String>> {
    // Throws IllegalArgumentException when the record has no payload.
    val payload = requireNotNull(record.payload)
    val book = record.bookItem("expenses").toMutableMap()
    val previousName = (book.remove("photoFileName") as? JsonPrimitive)?.content
    val files = (payload.obj("files") ?: emptyMap()).toMutableMap()
    // The old filename keys its digest in files, so removing it drops the stale entry too.
    val previousSha = (previousName?.let(files::remove) as? JsonPrimitive)?.content
    // Both must be present to write; with either null this is a pure removal.
    if (name != null && sha != null) {
        book["photoFileName"] = JsonPrimitive(name)
        files[name] = JsonPrimitive(sha)
    }
    // Example: blobs [a, b], old digest a, files then holding b and new c gives [b, c].
    val blobs = files.values.mapNotNull { entry -> (entry as? JsonPrimitive)?.content }
    // The previous digest is dropped, and a blob referenced twice is recorded once.
    val referenced = (record.blobs.filter { it != previousSha } + blobs).distinct()
    return JsonObject(payload + mapOf("item" to JsonObject(book), "files" to JsonObject(files))) to referenced
}
