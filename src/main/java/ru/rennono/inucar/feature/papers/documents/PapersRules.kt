/*
 * Normalizes text typed into vehicle paper fields, groups number strings for display, classifies
 * policy end dates and edits the synced papers payload. The string helpers are pure and
 * independent of each other. policyStatus feeds entryPolicyWarning. The JSON accessors read dates
 * given either as an instant or as a plain date. editPapersHeader uses objectAt and
 * referencedNames to rewrite the "meta" and "files" maps and to work out which blob hashes stay.
 */
package ru.rennono.inucar.feature.papers.documents

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.contentOrNull

import ru.rennono.inucar.data.blobs.blobShaFormat
import ru.rennono.inucar.data.sync.SyncRecord

const val PAPERS_LOCK_ENABLED_BY_DEFAULT = false
val warrantyTerms = listOf(0, 6, 12, 24, 36, 60, 84)
val warrantyKinds = listOf("film", "ceramic", "tint", "other")

/**
 * Trims the text, collapses each run of whitespace or Unicode separators into one space, then cuts
 * it to limit characters, so "  A   B  " with limit 10 gives "A B".
 */
fun documentLine(value: String, limit: Int): String =
    value.trim().replace(Regex("[\\p{Z}\\s]+"), " ").take(limit)

/**
 * Drops everything except letters, digits and plain spaces before normalizing, so "ab-12 c"
 * becomes "AB12 C".
 */
fun documentCode(value: String, limit: Int): String =
    documentLine(value.filter { it.isLetterOrDigit() || it == ' ' }, limit).uppercase()

fun registrationCode(value: String): String = documentCode(value, 20)

/**
 * Zero or negative months mean there is no warranty end; plusMonths clamps to the last valid day,
 * so 31 January plus one month gives the end of February.
 */
fun warrantyEnd(date: LocalDate, months: Int): LocalDate? =
    if (months <= 0) null else date.plusMonths(months.toLong())

fun policySeries(value: String): String =
    value.filter { it.isLetter() }.take(4).uppercase()

fun policyDigits(value: String): String = value.filter { it.isDigit() }.take(16)

/**
 * Removes whitespace and puts one space between each remaining character, so "A 12" gives "A 1 2".
 */
fun spelledNumber(value: String): String =
    value.filterNot { it.isWhitespace() }.toList().joinToString(" ")

/**
 * Cases are checked in order: empty gives no groups, up to four characters stay whole, ten
 * characters split 4-3-3 ("1234567890" gives 1234 567 890), lengths divisible by three split in
 * threes, and all other lengths go to the loop.
 */
fun numberGroups(value: String): List<String> = when {
    value.isEmpty() -> emptyList()
    value.length <= 4 -> listOf(value)
    value.length == 10 -> listOf(value.take(4), value.substring(4, 7), value.takeLast(3))
    value.length % 3 == 0 -> value.chunked(3)
    else -> buildList {
        var index = 0
        while (value.length - index > 4) {
            // When exactly five characters remain it takes three, so the tail is 3-2 instead of
            // 4-1; for example, 13 characters give 4-4-3-2 and 7 give 4-3.
            val size = if (value.length - index == 5) 3 else 4
            add(value.substring(index, index + size))
            index += size
        }
        add(value.substring(index))
    }
}

/**
 * Counts days from today to the end date: more than 30 is ACTIVE, 1 to 30 is SOON, 0 is TODAY, -1
 * is YESTERDAY and anything earlier is EXPIRED. A null end date gives null.
 */
fun policyStatus(end: LocalDate?, today: LocalDate): PolicyStatus? = end?.let {
    when (val days = ChronoUnit.DAYS.between(today, it)) {
        in 31..Long.MAX_VALUE -> PolicyStatus.ACTIVE
        in 1..30 -> PolicyStatus.SOON
        0L -> PolicyStatus.TODAY
        -1L -> PolicyStatus.YESTERDAY
        else -> PolicyStatus.EXPIRED
    }
}

/**
 * Only statuses worth flagging come back, so both a missing end date and an ACTIVE policy give
 * null.
 */
fun entryPolicyWarning(end: LocalDate?, today: LocalDate): PolicyStatus? {
    val status = policyStatus(end, today) ?: return null
    return if (status == PolicyStatus.ACTIVE) null else status
}

/**
 * The owner value takes precedence over latest when present. The comparison ignores case, and two
 * nulls count as a match.
 */
fun registrationMatches(owner: String?, selected: String?, latest: String?): Boolean =
    (owner ?: latest).equals(selected, true)

fun hasRoadContent(number: String, files: List<RegistrationFile?>): Boolean =
    number.isNotEmpty() || files.any { it != null }

/**
 * The result is clamped to 0 through count minus 1, so count must be at least 1, because coerceIn
 * rejects an empty range.
 */
fun pdfPageIndex(page: Int, move: Int, count: Int): Int =
    (page + move).coerceIn(0, count - 1)

internal fun JsonObject?.objectAt(key: String): JsonObject? = this?.get(key) as? JsonObject
internal fun JsonObject?.textAt(key: String): String? = (this?.get(key) as? JsonPrimitive)?.contentOrNull
/**
 * Tries a full instant first and converts it to the device zone, then falls back to a plain ISO
 * date; absent or unparsable text gives null.
 */
internal fun JsonObject?.dateAt(key: String): LocalDate? = textAt(key)?.let {
    runCatching { Instant.parse(it).atZone(ZoneId.systemDefault()).toLocalDate() }.getOrNull()
        ?: runCatching { LocalDate.parse(it) }.getOrNull()
}
/**
 * Writes midnight in the system zone as a UTC instant, which is a form dateAt reads back as the
 * same date.
 */
internal fun LocalDate.isoDate(): String =
    atStartOfDay(ZoneId.systemDefault()).toInstant().toString()
/**
 * Drops sub-second precision, so the text has no fractional seconds.
 */
internal fun Instant.iosTimestamp(): String = truncatedTo(ChronoUnit.SECONDS).toString()

/**
 * Applies field and attachment edits to the "meta" entry under [key], drops file hashes no longer
 * referenced, and returns the new payload together with the blob hashes to keep.
 */
internal fun editPapersHeader(previous: SyncRecord?, key: String, fields: JsonObject?, attachments: Map<String, AttachmentEdit>): Pair<JsonObject, List<String>> {
    // Other top-level keys of the payload are carried over unchanged; only "meta" and "files" are
    // replaced in the result.
    val document = previous?.payload.orEmpty()
    val meta = previous?.payload.objectAt("meta").orEmpty().toMutableMap()
    val previousEntry = meta[key] as? JsonObject
    val entry = previousEntry.orEmpty().toMutableMap()
    val files = previous?.payload.objectAt("files").orEmpty().toMutableMap()
    // A null fields argument deletes the whole entry, and the attachment edits are then ignored.
    if (fields == null) meta.remove(key) else {
        fields.forEach { (name, value) ->
            if (value === JsonNull) entry.remove(name) else entry[name] = value
        }
        attachments.forEach { (field, edit) ->
            when (edit) {
                AttachmentEdit.Remove -> entry.remove(field)
                is AttachmentEdit.Replace -> {
                    entry[field] = JsonPrimitive(edit.name)
                    // The new name maps to its hash. The old name's mapping is dropped below only
                    // if no entry still references it.
                    files[edit.name] = JsonPrimitive(edit.sha)
                }
            }
        }
        meta[key] = JsonObject(entry)
    }
    // Names used by the old entry but by no entry of the new meta lose their "files" mapping.
    val metaObject = JsonObject(meta)
    (referencedNames(previousEntry) - referencedNames(metaObject)).forEach { files.remove(it) }
    val displaced = previous?.attachments?.values?.toSet().orEmpty()
    // Blobs already listed on the previous record are kept unless they are among its attachment
    // values.
    val droppedBlobs = previous?.blobs.orEmpty().filterNot { it in displaced }
    // Only file values matching blobShaFormat are added, and the combined list is deduplicated.
    val referencedBlobs = files.values.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.filter { blobShaFormat.matches(it) }
    return JsonObject(document + mapOf("meta" to metaObject, "files" to JsonObject(files))) to
        (droppedBlobs + referencedBlobs).distinct()
}

/**
 * Collects string values under "fileName" or any key ending in "FileName", at any depth of objects
 * and arrays; non-string values are skipped.
 */
fun referencedNames(value: JsonElement?): Set<String> = buildSet {
    fun visit(element: JsonElement?) {
        when (element) {
            is JsonObject -> element.forEach { (key, value) ->
                if (key == "fileName" || key.endsWith("FileName")) (value as? JsonPrimitive)?.contentOrNull?.let(::add)
                visit(value)
            }
            is JsonArray -> element.forEach(::visit)
            else -> Unit
        }
    }
    visit(value)
}
