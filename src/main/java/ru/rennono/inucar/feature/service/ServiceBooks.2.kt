/*
 * Turns synced records into a validated service book for one section ("service", "repairs" or
 * "detailing") and edits the attachments of a stored row. decodeServiceBook takes the section's
 * metadata record, falling back to defaultMeta, and passes each record whose kind belongs to one
 * of that section's lists through decodeRow. decodeRow checks the stored key and id, fills in a
 * missing id and runs validateItem, which throws on malformed fields. The JSON helpers treat an
 * absent or JSON null value as missing and throw when the value has the wrong primitive type.
 * editAttachment rewrites one row's attachments, file map and blob list inside local.update.
 */
package ru.rennono.inucar.feature.service

import java.time.Instant
import java.util.UUID

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.put

import ru.rennono.inucar.data.sync.SyncRecord

val visitList = BookList("service", "records")
val mileageList = BookList("service", "mileagePoints")
val repairList = BookList("repairs", "items")
val detailingList = BookList("detailing", "records")
/**
 * decodeServiceBook selects row lists from this collection by section, so a list left out here is
 * never decoded.
 */
internal val serviceLists = listOf(visitList, mileageList, repairList, detailingList)

fun decodeServiceBook(section: String, records: List<SyncRecord>): ServiceBook {
    // A missing metadata record falls back to defaultMeta, but a present one with a null payload
    // fails checkNotNull.
    val metaPayload = records.firstOrNull { it.kind == section }?.let { checkNotNull(it.payload) }
    // getValue throws if the metadata payload has no "meta" key.
    val meta = metaPayload?.getValue("meta")?.jsonObject ?: defaultMeta(section)
    if (section == "service") {
        // Plans are parsed only so that malformed entries throw; the results are discarded.
        meta.array("plans").forEach { ServicePlan.from(it.jsonObject) }
    }
    // For section "service" this keys visitList and mileageList by kind; records of any other kind
    // are skipped.
    val lists = serviceLists.filter { it.section == section }.associateBy { it.kind }
    val rows = records.mapNotNull { record -> lists[record.kind]?.decodeRow(record) }
    return ServiceBook(section, meta, rows)
}

internal fun defaultMeta(section: String): JsonObject = buildJsonObject {
    // "service" gets formatVersion 2; "repairs" gets 1 with no other key.
    put("formatVersion", if (section == "service") 2 else 1)
    if (section == "detailing") put("migratedFromServicesBook", false)
}

internal fun BookList.decodeRow(record: SyncRecord): BookRow {
    val payload = checkNotNull(record.payload)
    // These checks throw IllegalStateException, so one bad record aborts the whole decode.
    check(payload.text("key") == key)
    val item = payload.getValue("item").jsonObject
    val id = item.text("id")
    // Ids are compared ignoring case; an item without an id takes the record id instead.
    check(id == null || id.equals(record.id, true))
    val normalized = if (id == null) {
        JsonObject(item + ("id" to JsonPrimitive(record.id)))
    } else item
    validateItem(normalized)
    return BookRow(record, normalized)
}

internal fun BookList.validateItem(item: JsonObject) {
    // The parsed UUID is unused; only a malformed vehicleID matters, because it throws.
    item.text("vehicleID")?.let(UUID::fromString)
    item.array("attachments").forEach { ServiceAttachment.from(it.jsonObject) }
    // Lists other than these four get only the shared vehicleID and attachment checks.
    when (this) {
        visitList -> ServiceVisit.from(item)
        mileageList -> MileageMark.from(item)
        repairList -> {
            checkNotNull(item.text("kind"))
            checkNotNull(item.text("status"))
            item.instant("performedAt")
            item.int("mileageKm")
        }
        detailingList -> {
            checkNotNull(item.text("kind"))
            item.instant("performedAt")
            // Every area must be a JSON string.
            item.array("areas").forEach { check(it.jsonPrimitive.isString) }
            item.int("lifetimeMonths")
            item.int("warrantyMonths")
            item.int("costRubles")
            item.int("mileageKm")
        }
    }
}

fun sameVehicle(first: String?, second: String?): Boolean =
    if (first == null) second == null else first.equals(second, true)
fun JsonObject.text(name: String): String? = (get(name)?.jsonPrimitive?.takeIf { it != JsonNull })?.run {
    check(isString); content
}
fun JsonObject.int(name: String): Int? = (get(name)?.jsonPrimitive?.takeIf { it != JsonNull })?.run {
    // Inside run, int is the JsonPrimitive property, and negatives clamp to zero, so -5 becomes 0.
    check(!isString); int.coerceAtLeast(0)
}
fun JsonObject.instant(name: String): Instant? = text(name)?.let(Instant::parse)
fun JsonObject.array(name: String): List<JsonElement> = (get(name)?.takeIf { it != JsonNull })?.jsonArray.orEmpty()
/**
 * Collapses whitespace before truncating: "  a \n b " with limit 3 gives "a b".
 */
fun String.cleaned(limit: Int) = trim().replace(Regex("""\s+"""), " ").take(limit)
/**
 * "+7 (912) 000" gives "7912000"; only the first ten digits are kept.
 */
fun String.digits(): String = mapNotNull { it.digitToIntOrNull() }.joinToString("").take(10)

// Replaces the attachment with the same id in the row; a null sha only removes it.
suspend fun ServiceBooks.editAttachment(
    list: BookList,
    rowId: String,
    attachment: ServiceAttachment,
    sha: String?,
) {
    read(list.section)
    local.update(list.kind, rowId) { current ->
        checkNotNull(current)
        // Re-decoding validates the stored row, so a malformed row throws inside the update.
        val row = list.decodeRow(current)
        val payload = checkNotNull(current.payload)
        val files = payload["files"]?.jsonObject.orEmpty()
        val (matched, others) = row.item.array("attachments").partition {
            it.jsonObject.text("id").equals(attachment.id, true)
        }
        val attachments = if (sha == null) others else others + attachment.payload()
        val kept = attachments.mapNotNull { it.jsonObject.text("fileName") }.toSet()
        // A file name leaves the map only if no remaining attachment still uses it; a replacement
        // that keeps the same fileName keeps its entry, and the next step overwrites its sha.
        val replaced = matched.mapNotNull { it.jsonObject.text("fileName") }.filterNot { it in kept }.toSet()
        val nextFiles = (files - replaced)
            .let { value -> sha?.let { value + (attachment.fileName to JsonPrimitive(it)) } ?: value }
        check(attachments.size <= 200 && nextFiles.size <= 200)
        val old = current.attachments.values.toSet()
        val nextBlobs = nextFiles.values.map { it.jsonPrimitive.content }
        val updated = JsonObject(payload + mapOf(
            "item" to JsonObject(row.item + ("attachments" to JsonArray(attachments))),
            "files" to JsonObject(nextFiles),
        ))
        // Blobs referenced by the old attachment values are dropped, then the shas still in the
        // file map are added, without duplicates.
        updated to (current.blobs.filterNot { it in old } + nextBlobs).distinct()
    }
}
