/*
 * Turns sync records into suggestion candidates for stories: looks that have an image, and service
 * records for one vehicle. Candidate looks are then narrowed to those whose image blobs are stored
 * locally. Sources that already back a story or were dismissed come back as sets of
 * SuggestionSource, compared by kind and lowercase id. mergeDismissedSource writes a dismissal
 * into a record's meta, and suggestedStory builds the JSON of a new story from a chosen
 * suggestion.
 */
package ru.rennono.inucar.feature.papers.stories

import java.time.Instant
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import ru.rennono.inucar.data.blobs.BlobStore
import ru.rennono.inucar.data.sync.SyncRecord
import ru.rennono.inucar.feature.papers.documents.attachment
import ru.rennono.inucar.feature.papers.documents.documentLine
import ru.rennono.inucar.feature.papers.documents.iosTimestamp
import ru.rennono.inucar.feature.papers.documents.objectAt
import ru.rennono.inucar.feature.papers.documents.textAt

internal fun lookStorySource(record: SyncRecord): LookStorySource? {
    if (record.deleted || record.kind != "looks-looks") return null
    // UUID.fromString also accepts non-canonical forms, so the id is round-tripped and compared
    // back to the raw id; the kept id is the lowercase canonical text.
    val id = runCatching { UUID.fromString(record.id).toString() }.getOrNull() ?: return null
    if (!id.equals(record.id, ignoreCase = true)) return null
    val item = record.payload.objectAt("item") ?: return null
    // An item that carries its own id must name the same look as the record.
    item.textAt("id")?.let { if (!it.equals(id, ignoreCase = true)) return null }
    // The preview timestamp wins over createdAtMs; the first key holding a finite number is used,
    // e.g. "1.5e12" becomes 1500000000000, and a look with neither is dropped.
    val createdAtMs = sequenceOf("localPreviewCreatedAtMs", "createdAtMs")
        .mapNotNull { key -> item.textAt(key)?.toDoubleOrNull()?.takeIf(Double::isFinite)?.toLong() }
        .firstOrNull() ?: return null
    val date = Instant.ofEpochMilli(createdAtMs)
    // A present but malformed vehicle id rejects the whole look.
    val vehicleId = item.textAt("vehicleID")?.let { value ->
        runCatching { UUID.fromString(value).toString() }.getOrNull()
            ?.takeIf { it.equals(value, ignoreCase = true) } ?: return null
    }
    // A preview counts as the "after" image only with a sha and when its kind is absent or a
    // colour try-on.
    val preview = record.attachment(item.textAt("previewFileName"))?.takeIf {
        it.sha != null && (item.textAt("localPreviewKind") == null || item.textAt("localPreviewKind") == "local_color_try_on")
    }
    val source = record.attachment(item.textAt("sourceFileName"))?.takeIf { it.sha != null }
    if (preview == null && source == null) return null
    return LookStorySource(
        source = SuggestionSource(SuggestionKind.LOOK, id),
        date = date,
        name = item.textAt("title").orEmpty(),
        sourceName = item.textAt("sourceName"),
        swatch = item.textAt("filmHex"),
        before = source,
        after = preview,
        vehicleId = vehicleId,
    )
}

internal fun observeAvailableStoryLooks(
    blobs: BlobStore,
    candidates: List<LookStorySource>,
): Flow<List<LookStorySource>> {
    // Each sha is observed once, even when several looks share a blob.
    val sha256Values = candidates.flatMap { listOfNotNull(it.before?.sha, it.after?.sha) }.distinct()
    // The empty case returns an immediate empty list instead of combining no flows.
    if (sha256Values.isEmpty()) return flowOf(emptyList())
    // Each flow emits its sha while the blob is stored locally, otherwise null.
    return combine(sha256Values.map { sha -> blobs.observe(sha).map { value -> sha.takeIf { value != null } }.catch { emit(null) } }) {
        // combine only calls this once every blob flow has emitted at least once.
        val available = it.filterNotNull().toSet()
        candidates.mapNotNull { item ->
            val safeAfter = item.after?.takeIf { attachment -> attachment.sha in available }
            val safeBefore = item.before?.takeIf { attachment -> attachment.sha in available }
            // Missing images are cleared from a look, and a look survives while one image remains;
            // the result is ordered newest first.
            if (safeAfter == null && safeBefore == null) null else item.copy(before = safeBefore, after = safeAfter)
        }.sortedByDescending(LookStorySource::date)
    }
}

internal fun serviceStorySources(
    records: List<SyncRecord>,
    vehicleId: String?,
    singleVehicleId: String? = null,
): List<ServiceStorySource> = records
    .mapNotNull { record ->
        if (record.deleted || record.kind != "service-records") return@mapNotNull null
        val value = record.payload.objectAt("item") ?: return@mapNotNull null
        // A record without its own vehicle id takes singleVehicleId, and when both this and
        // vehicleId are null the nullable equals still counts it as a match.
        val recordVehicleId = value.textAt("vehicleID") ?: singleVehicleId
        if (!recordVehicleId.equals(vehicleId, ignoreCase = true)) return@mapNotNull null
        value.textAt("id")?.let { if (!it.equals(record.id, true)) return@mapNotNull null }
        // A record without a parsable performedAt is skipped.
        val date = parseInstant(value.textAt("performedAt")) ?: return@mapNotNull null
        ServiceStorySource(
            source = SuggestionSource(SuggestionKind.SERVICE, record.id.lowercase(Locale.ROOT)),
            date = date,
            number = 0,
            works = (value["works"] as? JsonArray).orEmpty().mapNotNull { element ->
                (element as? JsonPrimitive)?.contentOrNull
            },
            note = value.textAt("note").orEmpty(),
            place = value.textAt("place").orEmpty(),
            mileage = value.textAt("mileageKm")?.toLongOrNull()?.coerceAtLeast(0L),
            cost = value.textAt("costRubles")?.toLongOrNull()?.coerceAtLeast(0L),
        )
    }
    .sortedWith(compareBy(ServiceStorySource::date, ServiceStorySource::mileage, { it.source.id }))
    .mapIndexed { index, event -> event.copy(number = index + 1) }
    .asReversed()

internal fun storySourceIds(records: List<SyncRecord>): Set<SuggestionSource> = buildSet {
    records.forEach { record ->
        val item = decodeStory(record)?.item ?: return@forEach
        SuggestionKind.entries.forEach { kind ->
            item.textAt(kind.itemKey)?.let { add(SuggestionSource(kind, it.lowercase(Locale.ROOT))) }
        }
    }
}

internal fun dismissedSources(meta: JsonObject?): Set<SuggestionSource> = buildSet {
    SuggestionKind.entries.forEach { kind ->
        val values = meta?.get(kind.metaKey) as? JsonArray
        // Non-primitive array elements and JSON nulls are skipped; a null meta yields an empty
        // set.
        values.orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.forEach {
            add(SuggestionSource(kind, it.lowercase(Locale.ROOT)))
        }
    }
}

internal fun mergeDismissedSource(
    previous: SyncRecord?,
    source: SuggestionSource,
): Pair<JsonObject, List<String>> {
    val previousFields = previous?.payload.orEmpty()
    val previousMeta = (previous?.payload).objectAt("meta").orEmpty()
    val key = source.kind.metaKey
    // The new id is appended to the stored ids for its kind.
    val values = ((previousMeta[key] as? JsonArray).orEmpty())
        .mapNotNull { (it as? JsonPrimitive)?.contentOrNull } + source.id
    // Duplicates are removed ignoring case, keeping the first spelling, then sorted, so repeating
    // a dismissal leaves the array unchanged.
    val meta = JsonObject(previousMeta + (key to JsonArray(values.distinctBy { it.lowercase(Locale.ROOT) }.sorted().map(::JsonPrimitive))))
    // Later map entries win: previous fields replace the empty "files" default, and the merged
    // meta replaces the old one; the record's blob names are returned unchanged.
    return JsonObject(mapOf("files" to JsonObject(emptyMap())) + previousFields + ("meta" to meta)) to
        previous?.blobs.orEmpty()
}

internal fun suggestedStory(
    suggestion: StorySuggestion,
    id: String,
    vehicleId: String?,
    title: String?,
    note: String,
    before: String?,
    after: String?,
    now: Instant,
    newBlockId: () -> String,
): JsonObject = buildJsonObject {
    put("id", id)
    vehicleId?.let { put("vehicleID", it) }
    put("createdAt", now.iosTimestamp())
    put("updatedAt", now.iosTimestamp())
    put("eventDate", suggestion.date.iosTimestamp())
    put("eventDatePrecision", "day")
    put("kind", suggestion.source.kind.storyKind.key)
    // A null or blank title falls back to the suggestion's title, limited to 90 by documentLine.
    put("title", documentLine(title.orEmpty().ifBlank { suggestion.title }, 90))
    put("titleIsCustom", title != null)
    suggestion.price?.let { put("priceRub", it) }
    suggestion.mileage?.let { put("mileageKm", it) }
    // The after image is preferred as the cover.
    val cover = after ?: before
    cover?.let { put("coverMediaID", it) }
    put("blocks", JsonArray(buildList {
        add(buildJsonObject {
            put("id", newBlockId())
            put("kind", "passport")
            put("text", suggestion.facts)
        })
        // With both images a before/after pair block is added, with one a single photo block, and
        // with none no media block.
        when {
            before != null && after != null -> add(buildJsonObject {
                put("id", newBlockId())
                put("kind", "pair")
                put("beforeID", before)
                put("afterID", after)
            })
            cover != null -> add(buildJsonObject {
                put("id", newBlockId())
                put("kind", "photo")
                put("mediaID", cover)
            })
        }
        // The note gets its own text block only if it is still non-empty after documentLine.
        documentLine(note, 2_000).takeIf(String::isNotEmpty)?.let {
            add(buildJsonObject {
                put("id", newBlockId())
                put("kind", "text")
                put("text", it)
            })
        }
    }))
    // Sync file names join the story id and each present sha, before image first.
    put("syncMedia", JsonArray(listOfNotNull(before, after).map { sha ->
        buildJsonObject { put("fileName", "${id}_$sha.jpg") }
    }))
    put("origin", suggestion.source.kind.origin)
    // This key is what storySourceIds reads back, so the suggested source is not offered again.
    put(suggestion.source.kind.itemKey, suggestion.source.id)
    put("visibility", "private")
    put("schemaVersion", 1)
}
