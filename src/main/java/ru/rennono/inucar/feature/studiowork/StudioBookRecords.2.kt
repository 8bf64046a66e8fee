/*
 * Converts a studio book between one JSON object and per-row sync records, and commits studio
 * edits to local records. splitStudioBook breaks a book into a header part plus one part per
 * identified row of each item array, and projectStudioBook rebuilds the book from records on top
 * of an empty-book template, then collects attachment hashes. commitStudioSnapshot applies an edit
 * only while the caller's scope stays current and the stored studio entries still equal the
 * snapshot it was given. The empty-book JSON is shared by both directions, and the header record
 * is the one always keyed by headerKey.
 */
package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import ru.rennono.inucar.data.local.LocalEntry
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.local.RecordsFile
import ru.rennono.inucar.data.sync.RecordKinds
import ru.rennono.inucar.data.sync.SyncRecord
import ru.rennono.inucar.data.sync.recordIdFormat
import ru.rennono.inucar.data.sync.timestamp
import ru.rennono.inucar.feature.studiowork.settings.StudioBackupCodec

private const val Section = "studio"
internal val earliestSyncTime = java.time.Instant.parse("2020-01-01T00:00:00Z").toEpochMilli()
private val headerId = RecordKinds.headerId(Section)
internal val headerKey = "$Section/$headerId"
/**
 * Default JSON of an empty book: the base that projection fills in, and the way splitting knows
 * which fields are row arrays even when they are empty.
 */
private val emptyBook = studioJson.encodeToJsonElement(
    StudioBook.serializer(),
    StudioBook.empty(java.time.Instant.EPOCH),
).jsonObject

/**
 * The time is one millisecond past the previous entry's updatedAt when that is later than millis,
 * so a record's times keep rising; e.g. previous 1000, millis 900 gives 1001.
 */
internal fun studioRecordTime(previous: LocalEntry?, millis: Long): String {
    val floor = previous?.record?.updatedAt?.timestamp()?.plus(1) ?: millis
    return java.time.Instant.ofEpochMilli(maxOf(millis, floor)).toString()
}

fun splitStudioBook(book: JsonObject): Map<String, StudioBookPart> {
    val parts = linkedMapOf<String, StudioBookPart>()
    val rest = linkedMapOf<String, JsonElement>()
    val rowKinds = linkedSetOf<String>()
    // updatedAt is dropped because projection derives it again from the newest record time.
    book.forEach { (field, value) ->
        if (field == "updatedAt") return@forEach
        val array = value as? JsonArray
        val kind = runCatching { RecordKinds.item(Section, field) }.getOrNull()
        // An array counts as rows if the empty book has it as an array, or if it is non-empty and
        // every element has a valid id; other fields stay in the header as they are.
        if (kind != null && array != null && (
                emptyBook[field] is JsonArray ||
                    array.isNotEmpty() && array.all { it.studioRowId() != null }
                )
        ) {
            // Two fields that map to the same kind would mix their rows in one key space, so this
            // is rejected.
            if (!rowKinds.add(kind)) throw StudioWriteException()
            val native = mutableListOf<JsonElement>()
            array.forEach { row ->
                val id = row.studioRowId()
                if (id == null) {
                    // Rows without a usable id have no record of their own and stay in the header
                    // under the same field.
                    native.add(row)
                    return@forEach
                }
                // A repeated kind/id (ids are lowercased, so case alone does not separate them)
                // makes put return the old part, which throws.
                parts.put("$kind/$id", StudioBookPart(kind, id, field, row.jsonObject))
                    .also { if (it != null) throw StudioWriteException() }
            }
            if (native.isNotEmpty()) rest[field] = JsonArray(native)
        } else {
            rest[field] = value
        }
    }
    // The header is added last, so it holds every field that was not split out.
    parts[headerKey] = StudioBookPart(Section, headerId, null, JsonObject(rest))
    return parts
}

/**
 * With strict set, any record that does not fit (malformed header, stray section record,
 * mismatched row, missing or extra attachment) throws instead of being skipped.
 */
fun projectStudioBook(
    all: Iterable<SyncRecord>,
    strict: Boolean = false,
    rejectFileConflicts: Boolean = strict,
): StudioBookFile {
    val records = all.filter { RecordKinds.isStudio(it.kind) }
    val header = records.firstOrNull { it.kind == Section && it.id == headerId && !it.deleted }
    val data = emptyBook.toMutableMap()
    val meta = header?.payload?.get("meta") as? JsonObject
    if (strict && header != null && meta == null) throw StudioWriteException()
    data.putAll(meta ?: emptyMap())
    val rows = mutableMapOf<String, MutableList<JsonElement>>()
    records.forEach { record ->
        if (record.kind == Section) {
            if (strict && record.id != headerId && !record.deleted) throw StudioWriteException()
            return@forEach
        }
        val field = (record.payload?.get("key") as? JsonPrimitive)?.contentOrNull
            ?: data.keys.firstOrNull { it.kindOrNull() == record.kind }
        val row = record.payload?.get("item") as? JsonObject
        if (field == null || field.kindOrNull() != record.kind ||
            !record.deleted && row?.studioRowId() != record.id
        ) {
            if (strict && !record.deleted) throw StudioWriteException()
            return@forEach
        }
        val list = rows.getOrPut(field) { (data[field] as? JsonArray)?.toMutableList() ?: mutableListOf() }
        // The row is removed first, so a live record replaces any same-id row and a deleted one
        // removes it.
        list.removeAll { it.studioRowId() == record.id }
        if (!record.deleted && row != null) list.add(row)
    }
    rows.forEach { (field, value) -> data[field] = JsonArray(value) }
    // With no records the time is 0, which is the epoch.
    val updated = records.maxOfOrNull { it.updatedAt.timestamp() } ?: 0L
    data["updatedAt"] = JsonPrimitive(java.time.Instant.ofEpochMilli(updated).toString())
    val decoded = StudioBookCodec.decode(JsonObject(data).toString())
    val required = if (strict) StudioBackupCodec.requiredFilenames(decoded.raw) else studioAttachmentNames(decoded.raw)
    val fileHashes = studioFileHashes(records, required, rejectFileConflicts)
    if (strict && required != fileHashes.keys) throw StudioWriteException()
    return decoded.copy(files = fileHashes)
}

fun studioAttachmentNames(value: JsonElement): Set<String> = StudioBackupCodec.filenames(value)

@Throws(StudioWriteException::class)
internal fun studioFileHashes(
    records: List<SyncRecord>,
    names: Set<String>,
    rejectConflicts: Boolean,
): Map<String, String> = linkedMapOf<String, String>().also { result ->
    records.filter { !it.deleted }.sortedBy { it.updatedAt.timestamp() }.forEach { record ->
        record.attachments.forEach { (name, hash) ->
            if (name in names) {
                if (!ru.rennono.inucar.data.blobs.blobShaFormat.matches(hash)) {
                    if (rejectConflicts) throw StudioWriteException()
                    return@forEach
                }
                val previous = result.put(name, hash)
                if (rejectConflicts && previous != null && previous != hash) throw StudioWriteException()
            }
        }
    }
}

fun RecordsFile.studioEntries(): Map<String, LocalEntry> = entries.filterValues { RecordKinds.isStudio(it.record.kind) }

suspend fun commitStudioSnapshot(
    local: LocalRecords,
    expected: Map<String, LocalEntry>,
    isCurrent: () -> Boolean,
    edit: (MutableMap<String, LocalEntry>) -> Unit,
): StudioBookRevision? {
    var result: StudioBookRevision? = null
    var changed = false
    // Optimistic check: nothing is written unless the stored studio entries still equal the
    // snapshot the caller read.
    val committed = local.transaction(isCurrent) { current ->
        if (!isCurrent() || current.studioEntries() != expected) return@transaction current
        val updated = expected.toMutableMap().also(edit)
        if (!isCurrent()) return@transaction current
        result = StudioBookRevision(local, updated)
        changed = updated != expected
        // Edited entries are laid over the current file, so entries outside studio stay as they
        // are.
        current.copy(entries = current.entries + updated)
    }
    if (committed && changed) local.changes.tryEmit(Unit)
    // Null means the scope ended or the entries diverged, so the caller gets no revision.
    return result?.takeIf { committed && isCurrent() }
}

private suspend fun LocalRecords.transaction(
    isCurrent: () -> Boolean,
    change: (RecordsFile) -> RecordsFile,
): Boolean {
    // The scope is checked before and after running change, so a stale caller keeps the file
    // unchanged; the result is whether the scope is still current.
    transaction { current ->
        if (!isCurrent()) return@transaction current
        val updated = change(current)
        if (!isCurrent()) return@transaction current
        updated
    }
    return isCurrent()
}

fun studioBookWithOrderStage(
    book: StudioBook,
    orderID: String,
    from: StudioOrderStatus,
    to: StudioOrderStatus,
    now: java.time.Instant,
): StudioBook {
    val order = book.order(orderID) ?: throw StudioWriteException()
    // Asking for a move from a status the order does not have, or to the same status, returns the
    // book as it was.
    if (order.status != from || from == to) return book
    val updated = order.copy(
        status = to,
        issuedOn = to.takeIf { it == StudioOrderStatus.issued }?.let { studioDay(now) },
    )
    return book.copy(orders = book.orders.map { if (it.id == order.id) updated else it })
}

fun requireStudioScope(isCurrent: () -> Boolean) {
    if (!isCurrent()) throw StudioWriteException()
}

// Attachments must be regular files of 1 byte up to 40 MiB.
fun readStudioAttachment(file: java.io.File): ByteArray {
    if (!java.nio.file.Files.isRegularFile(
            file.toPath(),
            java.nio.file.LinkOption.NOFOLLOW_LINKS,
        ) || file.length() !in 1L..41_943_040L
    ) throw StudioWriteException()
    // The size is checked again after reading because the file can change after it was first
    // checked.
    return file.readBytes().also { if (it.size !in 1..41_943_040) throw StudioWriteException() }
}

/**
 * Only string ids count; they are lowercased and must match recordIdFormat, so numeric ids give
 * null.
 */
private fun JsonElement.studioRowId(): String? =
    (objectValue("id") as? JsonPrimitive)?.takeIf { it.isString }
        ?.content
        ?.lowercase(java.util.Locale.ROOT)
        ?.takeIf(recordIdFormat::matches)

internal fun JsonElement.objectValue(key: String): JsonElement? = (this as? JsonObject)?.get(key)

private fun String.kindOrNull(): String? = runCatching { RecordKinds.item(Section, this) }.getOrNull()
